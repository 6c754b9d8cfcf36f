/*
 * Bundles an import/export format, a latest template version string and a shared meta object into
 * one JAXB root element. Because access is by property, the getter and setter pairs, not the
 * fields, define what is bound.
 */
package eu.gartario.esub.iuclid.rs.dto;

import eu.gartario.esub.iuclid.io.CommonImportExportMeta;
import eu.gartario.esub.iuclid.io.ImportExportType;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class ImportExportMetaDto {

  protected ImportExportType format;
  protected String latestTemplateVersion;

  private CommonImportExportMeta meta;

  /**
   * The no-argument constructor lets the binding framework create an empty instance and fill it
   * through the setters.
   */
  public ImportExportMetaDto() {
    // empty
  }

  /**
   * Stores all three values as given; none is checked, so any of them may be null.
   */
  public ImportExportMetaDto(ImportExportType format, String latestTemplateVersion,
      CommonImportExportMeta meta) {
    this.format = format;
    this.latestTemplateVersion = latestTemplateVersion;
    this.meta = meta;
  }

  public ImportExportType getFormat() {
    return this.format;
  }

  public String getLatestTemplateVersion() {
    return this.latestTemplateVersion;
  }

  public CommonImportExportMeta getMeta() {
    return meta;
  }

  /**
   * @param format the format to set
   */
  public void setFormat(ImportExportType format) {
    this.format = format;
  }

  /**
   * @param latestTemplateVersion the latestTemplateVersion to set
   */
  public void setLatestTemplateVersion(String latestTemplateVersion) {
    this.latestTemplateVersion = latestTemplateVersion;
  }

  /**
   * @param meta the meta to set
   */
  public void setMeta(CommonImportExportMeta meta) {
    this.meta = meta;
  }

}
