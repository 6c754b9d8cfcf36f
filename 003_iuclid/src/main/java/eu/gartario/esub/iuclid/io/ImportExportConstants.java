/*
 * Separator, quoting and marker strings for the CSV text that Exporter writes. Quote and escape
 * are both the double quote, so a quote inside a quoted value is written doubled.
 */
package eu.gartario.esub.iuclid.io;

public class ImportExportConstants extends CommonImportExportConstants {

	public static final String COMMENT_SYMBOL = "##";
	public static final String EXCEL_SEPARATOR = "sep="; // Used by excel
	public static final char DEFAULT_SEPARATOR = ';';
	public static final char QUOTE_CHARACTER = '"';
	public static final char ESCAPE_CHARACTER = '"';

	public static final String CUSTOM = "IEF_CUSTOM";
	public static final String END = "END";
	
	public static final String ATTACHMENT_MD5_PREFIX = "md5:";
	public static final String ATTACHMENT_FILE_PREFIX = "file:";
	
	//Processing hints
	public static final String PROCESSING_HINT__PICKLIST_MIN_MATCH_AMOUNT = "PICKLIST_MIN_MATCH_AMOUNT";
	
}
