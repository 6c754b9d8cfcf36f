/*
 * Import/export metadata bound by JAXB through its getters and annotated for Jackson, with format
 * excluded from both. initProperties copies iip.properties into the system properties, so the
 * one-argument constructor can stamp the tool version. By default the action is CREATE_REPLACE and
 * the processing hints are an empty mutable map.
 */
package eu.gartario.esub.iuclid.io;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Common part of the import parameters, either supplied in the template file or extra function parameters for header-less formats like XML or JSON.
 */

@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class CommonImportExportMeta {
  /**
   * Kept out of both XML and JSON binding; callers set it with setFormat.
   */
  @XmlTransient
  @JsonIgnore
  protected ImportExportType format;
  protected String version;
  protected String templateVersion;
  protected String iuclidVersion;
  protected String dateFormat;
  protected ImportActionTypes action = ImportActionTypes.CREATE_REPLACE;
  protected List<String> custom;
  protected Map<String, Object> processingHints = new HashMap<>();

  /**
   * Must run before the one-argument constructor, otherwise the version reads "IIP unknown". If
   * iip.properties is missing from the context class loader, the stream is null and
   * Properties.load throws NullPointerException.
   */
  public static void initProperties() throws IOException {
    try (InputStream is = Thread.currentThread().getContextClassLoader()
            .getResourceAsStream(CommonImportExportConstants.IIP_PROPERTY_FILE)) {
      Properties iipProps = new Properties();
      iipProps.load(is);
      for (String name : iipProps.stringPropertyNames()) {
        System.setProperty(name, iipProps.getProperty(name));
      }
    }
  }

  /**
   * Used by JAXB/Jackson; leaves custom null, while action and processingHints keep their field
   * defaults.
   */
  public CommonImportExportMeta() {
  }

  public CommonImportExportMeta(String iuclidVersion) {
    // Example: with iip.version=2.1 and iuclidVersion "7.0", version becomes "IIP 2.1",
    // templateVersion the XML current "1.0" whatever the format, and dateFormat null.
    this("IIP " + System.getProperty(CommonImportExportConstants.CFG_IIP_VERSION, "unknown"),
            CommonImportExportConstants.TEMPLATE_XML_VERSION_CURRENT,
            iuclidVersion, null, ImportActionTypes.CREATE_REPLACE, null);
  }

  public CommonImportExportMeta(String version, String templateVersion, String iuclidVersion, String dateFormat,
                                ImportActionTypes action, List<String> custom) {
    this.version = version;
    this.templateVersion = templateVersion;
    this.iuclidVersion = iuclidVersion;
    this.dateFormat = dateFormat;
    this.action = action;
    // A null custom becomes an empty list; a list that is passed in is stored as the same
    // reference.
    this.custom = custom == null ? new ArrayList<>() : custom;
  }

  public void setFormat(ImportExportType format) {
    this.format = format;
  }

  public ImportExportType getFormat() {
    return this.format;
  }

  public String getVersion() {
    return this.version;
  }

  public String getTemplateVersion() {
    return this.templateVersion;
  }

  public String getIuclidVersion() {
    return this.iuclidVersion;
  }

  public void setDateFormat(String dateFormat) {
    this.dateFormat = dateFormat;
  }

  public String getDateFormat() {
    return this.dateFormat;
  }

  public ImportActionTypes getAction() {
    return this.action;
  }

  public List<String> getCustom() {
    return this.custom;
  }

  public Map<String, Object> getProcessingHints() {
    return this.processingHints;
  }


}
