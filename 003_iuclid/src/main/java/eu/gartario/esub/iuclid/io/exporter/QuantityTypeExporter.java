/*
 * Exports quantity entries made of a numeric value and an optional picklist unit. The unit is
 * resolved through an internal picklist exporter sharing the same phrase map, so the entry
 * definition must name the unit phrase group. Either part may be missing.
 */
package eu.gartario.esub.iuclid.io.exporter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import eu.gartario.esub.iuclid.client.entities.IuclidItemType;
import eu.gartario.esub.iuclid.client.entities.phrases.PhraseGroupElem;

import java.util.Map;
import java.util.Set;

public class QuantityTypeExporter extends AbstractTypeExporter {

	private final PicklistTypeExporter plExporter;

	public QuantityTypeExporter(Map<String, Set<PhraseGroupElem>> phrases) {
		plExporter = new PicklistTypeExporter(phrases);
	}

	@Override
	public boolean isExportingType(final String entryType) {
		return IuclidItemType.Quantity.is(entryType);
	}

	@Override
	public JsonNode exportNode(ObjectNode entryDef, JsonNode entryNode) {
		final ObjectNode qNode = om.createObjectNode();
		if(entryNode.hasNonNull("value")) {
			qNode.set("value", entryNode.get("value"));
		}
		if(entryNode.hasNonNull("unit")) {
			// The unit is passed with the quantity's definition, whose unitPhrasegroup chooses the
			// phrase group.
			qNode.set("unit", plExporter.exportNode(entryDef, entryNode.get("unit")));
		}
		return qNode;
	}

	@Override
	public String exportValue(final ObjectNode entryDef, final JsonNode entryNode) {
		String val = "";
		if(entryNode.hasNonNull("value")) {
			// asDouble always prints a decimal form, e.g. 5 becomes "5.0".
			val = String.valueOf(entryNode.get("value").asDouble());
		}
		if(entryNode.hasNonNull("unit")) {
			// Value and unit text are joined by a space, e.g. "5.0 mg"; with no value the result
			// starts with the space, as in " mg".
			return val + " " + plExporter.exportValue(entryDef, entryNode.get("unit"));
		}
		return val;
	}
}
