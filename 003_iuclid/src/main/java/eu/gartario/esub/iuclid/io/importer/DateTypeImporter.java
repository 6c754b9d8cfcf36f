/*
 * Checks a Date item value against one date layout chosen per importer and rewrites it as
 * year-month-day text. The layout name, or YYYY-MM-DD when none is set, selects a regex from
 * DATE_FORMAT_PATTERNS. The regex's named groups y, m and d are reassembled, and the result is
 * parsed non-leniently to confirm it is a real date. Any failure records a violation naming the
 * layout and returns the value as text, not normalised.
 */
package eu.gartario.esub.iuclid.io.importer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import eu.gartario.esub.iuclid.client.entities.IuclidItemType;
import eu.gartario.esub.iuclid.ext.DocumentViolation;
import eu.gartario.esub.iuclid.ext.DocumentViolationCode;
import eu.gartario.esub.iuclid.io.ImportJob;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Import a date value in one of the supported formats and normalise it
 * to the form YYYY-MM-DD.
 *
 */
public class DateTypeImporter extends AbstractTypeImporter {




    public static final String DATE_FORMAT_DEFAULT = "YYYY-MM-DD";
    public static final String DATE_DISPLAY_FORMAT_DEFAULT = "DD/MM/YYYY";

    /**
     * Used only as a validity check: the parse result is discarded, and the normalised string is
     * built from the regex groups instead.
     */
    public static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dddd");


    /**
     * Keys are layout names as given in the import settings, not SimpleDateFormat patterns. Each
     * regex must define the named groups y, m and d, because importNode reads all three.
     */
    public static final Map<String, Pattern> DATE_FORMAT_PATTERNS = new HashMap<>();
    static {
        DATE_FORMAT_PATTERNS.put(DATE_FORMAT_DEFAULT, Pattern.compile("(?<y>\\d{4})-(?<m>\\d{2})-(?<d>\\d{2})"));
        DATE_FORMAT_PATTERNS.put("DD-MM-YYYY", Pattern.compile("(?<d>\\d{2})-(?<m>\\d{2})-(?<y>\\d{4})"));
        DATE_FORMAT_PATTERNS.put("MM-DD-YYYY", Pattern.compile("(?<m>\\d{2})-(?<d>\\d{2})-(?<y>\\d{4})"));
        DATE_FORMAT_PATTERNS.put("DD.MM.YYYY", Pattern.compile("(?<d>\\d{2})\\.(?<m>\\d{2})\\.(?<y>\\d{4})"));
        DATE_FORMAT_PATTERNS.put("MM/DD/YYYY", Pattern.compile("(?<m>\\d{2})/(?<d>\\d{2})/(?<y>\\d{4})"));
        DATE_FORMAT_PATTERNS.put("DD/MM/YYYY", Pattern.compile("(?<d>\\d{2})/(?<m>\\d{2})/(?<y>\\d{4})"));
    }
    /**
     * Layout name applied to every date entry of the import. Null selects DATE_FORMAT_DEFAULT. A
     * name that is not a key of DATE_FORMAT_PATTERNS yields a DATE_FORMAT violation for each
     * entry.
     */
    private final String metaDateFormat;


    public DateTypeImporter(ImportJob importJob, String metaDateFormat) {
        super(importJob);
        this.metaDateFormat = metaDateFormat;
    }

    @Override
    public boolean isImportingType(String entryType) {
        return IuclidItemType.Date.is(entryType);
    }

    @Override
    public JsonNode importNode(ObjectNode parentNode, ObjectNode entryDef, String entryName, String entryPath, JsonNode entryNode) {
        String entryValue = entryNode.asText();
        // Non-text nodes such as numbers are replaced by their text form, so each return path
        // hands back a text node.
        if (!entryNode.isTextual()) {
            entryNode = TextNode.valueOf(entryValue);
        }
        String dateFormat = this.metaDateFormat;
        if (dateFormat == null) {
            dateFormat = DATE_FORMAT_DEFAULT;
        }
        if (!DATE_FORMAT_PATTERNS.containsKey(dateFormat)) {
            importJob.addViolation(entryPath, new DocumentViolation(DocumentViolationCode.DATE_FORMAT, dateFormat));
            return entryNode;
        }
        Pattern datePattern = DATE_FORMAT_PATTERNS.get(dateFormat);
        Matcher matcher = datePattern.matcher(entryValue);
        // matches() requires the whole value to fit, so leading text or a trailing time part
        // fails. Example with DD.MM.YYYY: "24.12.2020" gives y=2020, m=12, d=24 and becomes
        // "2020-12-24".
        if (matcher.matches()) {
            String date = matcher.group("y") + "-" + matcher.group("m") + "-" + matcher.group("d");
            try {
                // Non-lenient parsing rejects digits that fit the layout but name no real date,
                // such as month 13. That case is reported as DATE_INVALID_FORMAT and the text is
                // returned unchanged.
                DATE_FORMATTER.setLenient(false);
                DATE_FORMATTER.parse(date);
            } catch (ParseException ex) {
                importJob.addViolation(entryPath, new DocumentViolation(DocumentViolationCode.DATE_INVALID_FORMAT, dateFormat));
                return entryNode;
            }
            return TextNode.valueOf(date);

        } else {
            // A value of the wrong shape, e.g. "2020-12-24" under DD/MM/YYYY, is reported as
            // DATE_UNEXPECTED_FORMAT.
            importJob.addViolation(entryPath, new DocumentViolation(DocumentViolationCode.DATE_UNEXPECTED_FORMAT, dateFormat));
        }
        return entryNode;

    }

}
