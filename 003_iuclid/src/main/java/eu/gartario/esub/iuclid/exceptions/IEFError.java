/*
 * Enumerates the fixed import/export errors, each pairing a numeric id with a MessageFormat-style
 * message and an optional hint. IEFException reads all three through IIEFError, formats
 * placeholders such as {0} with call-site arguments, and puts the id and texts into the error
 * response it builds. Constants without a hint use the two-argument constructor, which stores
 * null.
 */
package eu.gartario.esub.iuclid.exceptions;

public enum IEFError implements IIEFError {
    IEF_1000_GENERAL_ERROR(1000, "IEF error: <{0}>"),
    IEF_1100_DOC_DEF(1100, "No IUCLID document definitions found for IEF import."),
    IEF_1200_DIFF_TYPES(1200, "It is not allowed to use different entity/document type identifiers, when importing for entity type <{0}>"),
    IEF_1210_UNKNOWN_TYPES(1210, "There are unknown type identifiers, not found within the available IUCLID document definitions: {0}"),
    IEF_1220_INVALID_DOC_TYPES(1220, "It is not allowed to use parent entity type identifiers, when importing for entity type <{0}>. Only document type identifiers are allowed."),
    IEF_1300_ENCODING(1300, "IEF file cannot be read in charset UTF-8 or ISO 8859-1. Please convert the character encoding of your IEF file to UTF-8. Error: {0}"),
    /**
     * The hint has no placeholder, so IEFException passes it through unformatted, while the
     * message gets the single argument in {0}.
     */
    IEF_1400_MISSING_SEPARATOR(1400, "IEF file does not contain any <{0}> entry for identifying the separator character.", "The allowed separator characters are: ',', ';', '=', '|'"),
    IEF_1410_MISMATCHED_SEPARATOR(1410, "IEF file has mismatched separator charactor in Excel-specific 'sep=' statement and <{0}> entry: {1} vs. {2}"),
    IEF_1500_META_SERIALIZATION(1500, "IEF file meta element cannot be serialized into expected type. Meta information is not compatible: {0}"),
    IEF_1510_CONTENT_SERIALIZATION(1510, "IEF file content cannot be serialized into XML: {0}"),
    /**
     * Messages without any placeholder, such as this one, get call-site arguments appended after a
     * " - " separator by IEFException instead of being formatted.
     */
    IEF_1700_NO_CONTENT(1700, "IEF file does not contain any content"),
    IEF_1710_NO_CONTENT_LINES(1710, "IEF file contains no content lines"),
    IEF_1720_NO_TYPEDEF(1720, "Cannot find <{0}> in available type definitions"),
    IEF_1730_NO_END(1730, "IEF file is missing <{0}> marker line at the end"),
    IEF_1740_NO_FIRST_IDENTIFIER(1740, "First column (name/identifier column) of first content line cannot be empty and needs to be filled with the entity identifier."),
    IEF_1750_NO_IDENTIFIER(1750, "First column of first content line in IEF file needs to be filled with the entity identifier."),
    IEF_1800_MISSING_ENTRY(1800, "IEF file does not contain any <{0}> entry"),
    /**
     * Message and hint share one argument array: args[0] fills the message and args[1] and args[2]
     * fill the hint, so callers pass three values.
     */
    IEF_1810_TEMPLATE_VERSION(1810, "IEF template version <{0}> is not supported.", "The latest supported {1}-based IEF template version is <{2}>."),
    IEF_1820_DATE_FORMAT(1820, "Date format <{0}> is not supported.", "The allowed date formats are: {1}"),
    IEF_1830_PARENT_FORMAT(1830, "The <{0}> entry has not the expected format: Parent;Type;SearchParameter;..."),
    IEF_1840_PARENT_TYPE(1840, "The <{0}> entry has an invalid type.", "Only the following entity types are allowed: {1}"),
    IEF_1850_CUSTOM_META(1850, "IEF file contains unsupported header/meta lines.", "Only custom header lines with first column <{0}> are allowed."),
    IEF_1860_ACTION_FORMAT(1860, "The <{0}> entry has not the expected format: Action;Action_Type"),
    IEF_1870_ACTION_TYPE(1870, "The <{0}> entry has an invalid type.", "Only the following action types are allowed: {1}"),
    IEF_1900_HEADER_ID(1900, "First header column is not an identifier. The header identifier column for type <{0}> should be: {1}"),
    /**
     * The multi-line hint has no placeholders; only the message's {0} is formatted, with the
     * header element.
     */
    IEF_1910_HEADER_NO_TYPEDEF(1910, "Header element cannot be found in IUCLID type definition: {0}",
            "Is your IEF template version different from the connected IUCLID version?\n"
                    + "Are you using the correct IEF import template for the selected entity?\n"
                    + "Have you changed the header line of the IEF?"),
    IEF_1920_HEADER_BLOCK(1920, "Header element <{0}> is a \"block\" definition type and cannot be used for data input"),
    /**
     * IEFMultiException uses this as the fixed summary error that wraps the individual
     * IEFExceptions.
     */
    IEF_2000_MULTI(2000, "Multiple errors found during IEF file import."),
    IEF_3100_EXPORT_DOCREF(3100, "Cannot find document reference by Id <{0}> for export"),
    IEF_3110_EXPORT_DOCREF_ERR(3110, "Cannot resolve document reference by Id <{0}> for export: {1}"),
    ;

    private final int id;
    /**
     * Message pattern with numbered placeholders; it is used as it stands when an IEFException is
     * created without arguments.
     */
    private final String message;
    /**
     * Optional follow-up advice; it is null when the constant gives none, and then no hint reaches
     * the error response.
     */
    private final String hint;

    private IEFError(final int id, final String message) {
        this(id, message, null);
    }

    private IEFError(final int id, final String message, String hint) {
        this.id = id;
        this.message = message;
        this.hint = hint;
    }

    /**
     * Returns the numeric code that IEFException passes into its error response.
     */
    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String getHint() {
        return hint;
    }
    

}
