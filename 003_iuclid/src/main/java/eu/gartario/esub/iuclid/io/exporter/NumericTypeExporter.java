/*
 * Exports numeric entries, converting integer-typed ones to whole numbers in text output.
 */
package eu.gartario.esub.iuclid.io.exporter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import eu.gartario.esub.iuclid.client.entities.IuclidItemType;

public class NumericTypeExporter extends AbstractTypeExporter {

	@Override
	public boolean isExportingType(final String entryType) {
		return IuclidItemType.Numeric.is(entryType);
	}

	@Override
	public String exportValue(ObjectNode entryDef, JsonNode entryNode) {
        // The definition must hold numericType, otherwise this throws.
        final String numericType = entryDef.get("numericType").asText();
        // The text is parsed as a double and truncated toward zero, e.g. "12.7" gives 12 and
        // "-3.9" gives -3; non-numeric text throws NumberFormatException.
        return "INTEGER".equalsIgnoreCase(numericType) ? 
        		String.valueOf((int)Double.parseDouble(entryNode.asText()))
        		: entryNode.asText();
	}
}
