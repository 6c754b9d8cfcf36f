/*
 * CSV metadata extending CommonImportExportMeta with a separator and an IUCLID id. The shorter
 * constructors chain to the full one, which sets the format to CSV.
 */
package eu.gartario.esub.iuclid.io;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.List;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class ImportExportMeta extends CommonImportExportMeta {

	private char separator;
	private String iuclidId;

	public ImportExportMeta(String iuclidVersion) {
		// The template version defaults to 1.2.
		this(iuclidVersion, "1.2");
	}

	public ImportExportMeta(String iuclidVersion, String templateVersion) {
		// The version is IIP plus the iip.version system property, or unknown when that property
		// is unset. The separator is the semicolon, the action is CREATE_REPLACE, and the date
		// format and custom list are null.
		this(ImportExportConstants.DEFAULT_SEPARATOR, "IIP " + System.getProperty("iip.version", "unknown"), templateVersion, iuclidVersion, null, 
				ImportActionTypes.CREATE_REPLACE, null);
	}
	
	public ImportExportMeta(char separator, String version, String templateVersion, String iuclidVersion, String dateFormat, 
			ImportActionTypes action, List<String> custom) {
		super(version, templateVersion, iuclidVersion, dateFormat, action, custom);
		this.format = ImportExportType.CSV;
		this.separator = separator;
	}

	public char getSeparator() {
		return separator;
	}

	/**
	 * The annotations keep the id out of JSON and XML output.
	 */
	@JsonIgnore
	@XmlTransient
	public String getIuclidId() {
		return iuclidId;
	}

	public void setIuclidId(String iuclidId) {
		this.iuclidId = iuclidId;
	}
	
}
