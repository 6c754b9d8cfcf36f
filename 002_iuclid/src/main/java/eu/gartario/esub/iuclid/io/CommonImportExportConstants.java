/*
 * Shared names for IEF import and export: file extensions, the property file and key for the tool
 * version, current template versions per format, metadata keys, reserved column names and
 * placeholder values.
 */
package eu.gartario.esub.iuclid.io;

public class CommonImportExportConstants {


  public static final String IEF_FILEEXT = ".ief";
  public static final String IEF_ARCHIVE_FILEEXT = ".ief.zip";
  public static final String IEF_ARCHIVE_EXTRACT_FILEEXT = ".ief.zip.ext";
  public static final String IIP_PROPERTY_FILE = "iip.properties";
  /**
   * System property key read by CommonImportExportMeta; initProperties fills it in from
   * iip.properties.
   */
  public static final String CFG_IIP_VERSION = "iip.version";
  public static final String TEMPLATE_CSV_VERSION_CURRENT = "1.2";
  public static final String TEMPLATE_XML_VERSION_CURRENT = "1.0";
  public static final String TEMPLATE_JSON_VERSION_CURRENT = "1.0";

  public static final String VERSION = "VERSION";
  public static final String TEMPLATE_VERSION = "TEMPLATE_VERSION";
  public static final String IUCLID_VERSION = "IUCLID_VERSION";
  public static final String DATE = "DATE";
  public static final String DATE_FORMAT_DEFAULT = "YYYY-MM-DD";
  public static final String PARENT = "PARENT";
  public static final String ACTION = "ACTION";

  public static final String COMMENT_COLUMN = "IEF_COMMENT";
  public static final String ORIGINID_COLUMN = "IEF_ORIGINID";
  public static final String IUCLIDID_COLUMN = "IEF_IUCLIDID";
  public static final String EMPTY_PLACEHOLDER = "IEF_EMPTY";
  public static final String NIL_PLACEHOLDER = "IEF_NIL";

  public static final String TYPE_IDENTIFIER = "TYPE";
  public static final String NAME_IDENTIFIER = "NAME";
  public static final String ATTACHMENTS_DIRECTORY = "attachments";

  /**
   * The switch is exhaustive over the three formats, so adding an ImportExportType constant breaks
   * compilation until a version is mapped here; a null type throws NullPointerException.
   */
  public static String getCurrentTemplateVersionByImportExportType(ImportExportType type) {
    return switch (type) {
      case XML -> TEMPLATE_XML_VERSION_CURRENT;
      case JSON -> TEMPLATE_JSON_VERSION_CURRENT;
      case CSV -> TEMPLATE_CSV_VERSION_CURRENT;
    };
  }
}
