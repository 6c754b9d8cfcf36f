package eu.gartario.esub.iuclid.io;

/**
 * Supported import/export file formats
 */
public enum ImportExportType {
  /**
   * A new format also needs a case in getCurrentTemplateVersionByImportExportType.
   */
  CSV,
  XML,
  JSON,
}
