/*
 * Lists the violation kinds, each pairing a number with a fixed English message; DocumentViolation
 * puts that message at the start of its msg and shows the number as JSON "code". The 1000s cover
 * input formats (general, boolean, date, numeric, text, attachment, document reference), the 2000s
 * picklists, quantities and ranges, and the 3000s reference resolution. DocumentExtensionResolver
 * raises UNDEFINED, PICKLIST_VALUE_UNKNOWN and PICKLIST_VALUE_OBSOLETE.
 */
package eu.gartario.esub.iuclid.ext;

public enum DocumentViolationCode {
    /**
     * Default code; used when a violation carries only free text, such as a client exception
     * message.
     */
    UNDEFINED(1000,"Not specified"),

    NIL_NON_MERGE(1050, "Using 'nil' values is only allowed in Merge action import"),

    BOOLEAN_FORMAT(1200, "Boolean value does not match allowed inputs"),

    /**
     * 1310 and 1320 separate a value that fails the expected pattern from one that fits it but is
     * no real date.
     */
    DATE_FORMAT(1300, "Date format is not supported"),
    DATE_UNEXPECTED_FORMAT(1310, "Date value has not the expected format"),
    DATE_INVALID_FORMAT(1320, "Date value has the expected format, but is not a valid date"),

    /**
     * 1400 flags the definition itself, 1401 and 1402 the decimal separators, and 1410 to 1430 the
     * value's type and bounds.
     */
    NUMERIC_TYPE_DEFINITION(1400, "Numeric type is missing in definition"),
    NUMERIC_AMBIGUOUS_SEPARATOR(1401, "Numeric value contains ambiguous decimal separator characters ',' and '.'"),
    NUMERIC_MULTIPLE_SEPARATOR(1402, "Numeric value contains multiple decimal separator characters '.'"),
    NUMERIC_TYPE_UNEXPECTED(1410, "Numeric value is not of expected type"),
    NUMERIC_MIN(1420, "Numeric value is less than allowed minimum"),
    NUMERIC_MAX(1430, "Numeric value is more than allowed maximum"),

    /**
     * 1500 concerns the definition's maxLength attribute, 1510 the value's length.
     */
    TEXT_MAXLENGTH_DEFINITION(1500, "Text value cannot use attribute 'maxLength' as integer"),
    TEXT_MAXLENGTH(1510, "Text value is more than allowed maximum length"),

    /**
     * The 1605 message names the accepted 'uuid:', 'md5:' and 'file:' forms; 1610 to 1660 cover
     * the file and MD5 checks.
     */
    ATTACHMENT_NO_MULTIPLE(1600, "Multiple attachment values are not allowed"),
    ATTACHMENT_UNEXPECTED_FORMAT(1605, "Attachment value has not the expected format of 'uuid:<uuid>' or 'md5:<md5>' or 'file:<filepath>"),
    ATTACHMENT_FILE_NOT_EXISTS(1610, "Referenced attachment file not found"),
    ATTACHMENT_FILE_INVALID_PATH(1620, "Referenced attachment file has invalid path"),
    ATTACHMENT_FILE_UNKNOWN_FORMAT(1630, "Attachment uri has an unknown format"),
    ATTACHMENT_MD5_INVALID_FORMAT(1640, "Attachment value has an invalid MD5 hash format"),
    ATTACHMENT_MD5_CANNOT_CALCULATE(1650, "MD5 hash for attachment file cannot be calculated"),
    ATTACHMENT_MD5_MISMATCH(1660, "MD5 hash for attachment file does not match"),

    /**
     * These cover parsing of document-reference input, while resolution outcomes use the 3000
     * range.
     */
    DOCREF_NO_MULTIPLE(1700, "Multiple document reference values are not allowed"),
    DOCREF_QUERY_UNKNOWN(1705, "DocumentReference query element is unknown"),
    DOCREF_UUID_FORMAT(1710, "DocumentReference UUID does not have a valid format"),
    DOCREF_REFTYPE_UNKNOWN(1715, "DocumentReference type is not recognized in referenceTypes"),
    DOCREF_ENTITY_TYPE_UNKNOWN(1720, "DocumentReference type is not a known IUCLID entity type"),
    DOCREF_FORMAT_UNKNOWN(1730, "DocumentReference value has not the expected format"),

    /**
     * DocumentExtensionResolver raises 2000 as ERROR and 2100 as WARNING; the rest cover multiple
     * values, no or ambiguous matches and open values.
     */
    PICKLIST_VALUE_UNKNOWN(2000, "Unknown picklist value in phrasegroup"),
    PICKLIST_NO_MULTIPLE(2010, "Multiple picklist values are not allowed"),
    PICKLIST_VALUE_NO_MATCHES(2050, "No matching picklist entries found in phrasegroup"),
    PICKLIST_VALUE_NO_CODE(2060, "Non-matching picklist cannot be parsed as integer code value"),
    PICKLIST_VALUE_OBSOLETE(2100, "Obsolete picklist value in phrasegroup"),
    PICKLIST_VALUE_AMBIGUOUS(2110, "Picklist value matches multiple possible values in phrasegroup"),
    PICKLIST_OTHER_MAXLENGTH(2120, "Picklist open value is larger than allowed maximum length"),
    PICKLIST_OTHER_AMBIGUOUS(2140, "Multiple open picklist values are available. Please add a prefix to your input value to select one"),

    /**
     * These concern remarks attached to a picklist value.
     */
    PICKLIST_NO_REMARKS(2200, "Picklist value does not allow remarks"),
    PICKLIST_FORMAT_UNEXPECTED(2210, "Picklist value has not the expected format"),
    PICKLIST_REMARKS_VALUE_UNEXPECTED(2220, "Picklist value remarks has not the expected format: remarks: <remarks>"),
    PICKLIST_REMARKS_MAXLENGTH(2230, "Picklist value remarks is more than allowed maximum length"),

    /**
     * Quantity input must read as '<value> <unit>'.
     */
    QUANTITY_UNEXPECTED_FORMAT(2300, "Quantity value has not the expected format of '<value> <unit>'"),
    QUANTITY_VALUE_INVALID(2310, "Quantity value cannot be parsed as a number"),

    RANGE_HALF_UNEXPECTED_FORMAT(2400, "Range halfBounded value has not the expected format of '<boundQualifiers> <value>'"),
    RANGE_FULL_UNEXPECTED_FORMAT(2410, "Range value has not the expected format of '<lowerBoundQualifier> l<lowerValue> <upperBoundQualifier> u<upperValue> <unit>'"),
    RANGE_VALUE_INVALID(2420, "Range value cannot be parsed as a number"),
    /**
     * Raised when the upper bound is below the lower, e.g. lower 5 and upper 3.
     */
    RANGE_LV_UP_MISMATCH(2500, "Range upper value must be equal or greater than lower value"),

    DOCREF_TYPE_NOT_RECOGNIZED(3000, "docRef type not present in referenceTypes definition"),
    DOCREF_MULTIPLE_ENT(3100, "docRef searches returned multiple values for entities"),
    DOCREF_MULTIPLE_DOC(3110, "docRef searches returned multiple values for documents"),
    DOCREF_RESOLVE(3120, "Cannot resolve document reference value"),

    /**
     * These cover block references that match no block or several blocks.
     */
    BLOCKREF_NO_RESULTS(3500, "blockRef has not found a block to reference"),
    BLOCKREF_MULTIPLE_RESULTS(3510, "blockRef has found multiple blocks to reference");

    /**
     * Each constant shown has a distinct number.
     */
    private final int code;
    private final String message;

    DocumentViolationCode(final int code, final String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
