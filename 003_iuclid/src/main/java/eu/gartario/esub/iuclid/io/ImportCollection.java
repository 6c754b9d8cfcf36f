package eu.gartario.esub.iuclid.io;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

/**
 * The import files offered for one entity type, with a help text for the client.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class ImportCollection {

	private String helpText;
	private final List<ImportFile> files = new ArrayList<>();

	public String getHelpText() {
		return helpText;
	}

	public void setHelpText(String helpText) {
		this.helpText = helpText;
	}

	public List<ImportFile> getFiles() {
		return files;
	}

}
