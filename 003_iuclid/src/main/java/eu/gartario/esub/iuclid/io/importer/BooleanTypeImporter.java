/*
 * Converts an entry value to a JSON boolean for Boolean-typed items. A node that is already
 * boolean passes through unchanged. Any other node is read as text and matched, ignoring case,
 * against the accepted true and false spellings. Text outside both lists is kept as it was and
 * reported to the import job as a BOOLEAN_FORMAT violation.
 */
package eu.gartario.esub.iuclid.io.importer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import eu.gartario.esub.iuclid.client.entities.IuclidItemType;
import eu.gartario.esub.iuclid.ext.DocumentViolation;
import eu.gartario.esub.iuclid.ext.DocumentViolationCode;
import eu.gartario.esub.iuclid.io.ImportJob;

import java.util.Arrays;
import java.util.List;

/**
 * Import a value in a form that is supported by Iuclid as Boolean value.
 *
 */
public class BooleanTypeImporter extends AbstractTypeImporter {

    /**
     * Accepted spellings. Both lists are also joined into the violation message, so editing them
     * changes what users are told.
     */
    public static final List<String> BOOLEAN_TRUE = Arrays.asList("true", "t", "1", "yes", "y");
    public static final List<String> BOOLEAN_FALSE = Arrays.asList("false", "f", "0", "no", "n");

    public BooleanTypeImporter(ImportJob importJob) {
        super(importJob);
    }

    @Override
    public boolean isImportingType(String entryType) {
        return IuclidItemType.Boolean.is(entryType);
    }

    @Override
    public JsonNode importNode(ObjectNode parentNode, ObjectNode entryDef, String entryName, String entryPath, JsonNode entryNode) {
        // Numbers are matched through their text form: a numeric 1 becomes "1" and maps to TRUE,
        // while 2 falls through to a violation.
        if (!entryNode.isBoolean()) {
            String fieldValue = entryNode.asText();
            if (BOOLEAN_TRUE.stream().anyMatch((b) -> b.equalsIgnoreCase(fieldValue))) {
                return BooleanNode.TRUE;
            } else if (BOOLEAN_FALSE.stream().anyMatch((b) -> b.equalsIgnoreCase(fieldValue))) {
                return BooleanNode.FALSE;
            } else {
                importJob.addViolation(entryPath, new DocumentViolation(DocumentViolationCode.BOOLEAN_FORMAT, "'true' (" + String.join(", ", BOOLEAN_TRUE) + ") or 'false' (" + String.join(", ", BOOLEAN_FALSE) + ")"));
            }
        }
        // Reached for real booleans and for unrecognised text. Unrecognised text is handed back as
        // is, so the import goes on with only the violation recorded.
        return entryNode;
    }

}
