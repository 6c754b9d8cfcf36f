/*
 * Exports inventory reference entries, keeping a single node for JSON output and all values for
 * text output.
 */
package eu.gartario.esub.iuclid.io.exporter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import eu.gartario.esub.iuclid.client.entities.IuclidItemType;

import java.util.Iterator;
import java.util.StringJoiner;

public class InventoryRefTypeExporter extends AbstractTypeExporter {

	@Override
	public boolean isExportingType(final String entryType) {
		return IuclidItemType.InventoryReference.is(entryType);
	}

	@Override
	public JsonNode exportNode(ObjectNode entryDef, JsonNode entryNode) {
        // Only the first element of an array is kept; an empty array yields null from get(0).
        return entryNode.isArray() ? entryNode.get(0) : entryNode;
	}

	@Override
	public String exportValue(ObjectNode entryDef, JsonNode entryNode) {
		// Values are joined with a quote-semicolon separator, e.g. ["A","B"] gives A";B.
		final StringJoiner resultValue = new StringJoiner("\";");
        if(entryNode.isArray()) {
			for (Iterator<JsonNode> iter = entryNode.elements(); iter.hasNext(); ) {
				resultValue.add(iter.next().asText());
			}
        } else {
        	resultValue.add(entryNode.asText());
        }
        return resultValue.toString();
	}
}
