package eu.gartario.esub.iuclid.rs.dto;

import eu.gartario.esub.iuclid.client.entities.phrases.PhraseGroupMapping;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * JAXB serializes this through its getter/setter pairs, so adding a property means adding both
 * accessors. Only createBySystemProperties fills the flags; a plain instance starts with every
 * flag false.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class Environment {

  private boolean demoMode;
  private String versionUrl;
  private String helpUrl;
  /**
   * Read from the running JVM whenever an instance is built, including the no-argument build used
   * in unmarshalling. A later setJavaVersion call overrides it.
   */
  private String javaVersion = System.getProperty("java.version");

  private boolean importServerEnabled;
  private boolean importUploadEnabled;
  private boolean exportEnabled;
  private boolean exportOnlyByDownload;
  private boolean exportWorkingCtxAsJson;

  /**
   * Starts empty rather than null and is never filled from system properties. Only
   * setPhrasegroupMappings replaces it.
   */
  private List<PhraseGroupMapping> phrasegroupMappings = new ArrayList<>();

  /**
   * Builds the settings from JVM system properties. Boolean.parseBoolean accepts only "true" (any
   * case), so "yes" or "1" read as false. Import-server, upload and export default to enabled;
   * download-only export and working-context JSON default to off.
   */
  public static Environment createBySystemProperties() {
    Environment env = new Environment();
    String demoModeStr = System.getProperty("iuclid.demoMode");
    // An unset or empty property gives false. Any other value goes through parseBoolean.
    env.setDemoMode(StringUtils.isEmpty(demoModeStr) ? false : Boolean.parseBoolean(demoModeStr));
    env.setVersionUrl(System.getProperty("version.url",
        "https://portal.example/download/iip/version/"));
    env.setHelpUrl(System.getProperty("help.url", "https://portal.example/iip/"));

    // An explicit value such as "import.server.enabled=on" disables the feature, because only
    // "true" enables it.
    env.setImportServerEnabled(
        Boolean.parseBoolean(System.getProperty("import.server.enabled", "true")));
    env.setImportUploadEnabled(
        Boolean.parseBoolean(System.getProperty("import.upload.enabled", "true")));
    env.setExportEnabled(Boolean.parseBoolean(System.getProperty("export.enabled", "true")));
    env.setExportOnlyByDownload(
        Boolean.parseBoolean(System.getProperty("export.onlyByDownload", "false")));
    env.setExportWorkingCtxAsJson(
        Boolean.parseBoolean(System.getProperty("export.workingcontext.json", "false")));
    return env;
  }

  /**
   * @return the demoMode
   */
  public boolean isDemoMode() {
    return demoMode;
  }

  /**
   * @return the versionUrl
   */
  public String getVersionUrl() {
    return versionUrl;
  }

  /**
   * @return the helpUrl
   */
  public String getHelpUrl() {
    return helpUrl;
  }

  /**
   * @return the javaVersion
   */
  public String getJavaVersion() {
    return javaVersion;
  }

  /**
   * @return the importServerEnabled
   */
  public boolean isImportServerEnabled() {
    return importServerEnabled;
  }

  /**
   * @return the importUploadEnabled
   */
  public boolean isImportUploadEnabled() {
    return importUploadEnabled;
  }

  /**
   * @return the exportEnabled
   */
  public boolean isExportEnabled() {
    return exportEnabled;
  }

  /**
   * @return the exportOnlyByDownload
   */
  public boolean isExportOnlyByDownload() {
    return exportOnlyByDownload;
  }

  /**
   * @return the exportWorkingCtxAsJson
   */
  public boolean isExportWorkingCtxAsJson() {
    return exportWorkingCtxAsJson;
  }

  /**
   * @return the phrasegroupMappings
   */
  public List<PhraseGroupMapping> getPhrasegroupMappings() {
    return phrasegroupMappings;
  }

  /**
   * @param demoMode the demoMode to set
   */
  public void setDemoMode(boolean demoMode) {
    this.demoMode = demoMode;
  }

  /**
   * @param versionUrl the versionUrl to set
   */
  public void setVersionUrl(String versionUrl) {
    this.versionUrl = versionUrl;
  }

  /**
   * @param helpUrl the helpUrl to set
   */
  public void setHelpUrl(String helpUrl) {
    this.helpUrl = helpUrl;
  }

  /**
   * @param javaVersion the javaVersion to set
   */
  public void setJavaVersion(String javaVersion) {
    this.javaVersion = javaVersion;
  }

  /**
   * @param importServerEnabled the importServerEnabled to set
   */
  public void setImportServerEnabled(boolean importServerEnabled) {
    this.importServerEnabled = importServerEnabled;
  }

  /**
   * @param importUploadEnabled the importUploadEnabled to set
   */
  public void setImportUploadEnabled(boolean importUploadEnabled) {
    this.importUploadEnabled = importUploadEnabled;
  }

  /**
   * @param exportEnabled the exportEnabled to set
   */
  public void setExportEnabled(boolean exportEnabled) {
    this.exportEnabled = exportEnabled;
  }

  /**
   * @param exportOnlyByDownload the exportOnlyByDownload to set
   */
  public void setExportOnlyByDownload(boolean exportOnlyByDownload) {
    this.exportOnlyByDownload = exportOnlyByDownload;
  }

  /**
   * @param exportWorkingCtxAsJson the exportWorkingCtxAsJson to set
   */
  public void setExportWorkingCtxAsJson(boolean exportWorkingCtxAsJson) {
    this.exportWorkingCtxAsJson = exportWorkingCtxAsJson;
  }

  /**
   * @param phrasegroupMappings the phrasegroupMappings to set
   */
  public void setPhrasegroupMappings(List<PhraseGroupMapping> phrasegroupMappings) {
    this.phrasegroupMappings = phrasegroupMappings;
  }

}
