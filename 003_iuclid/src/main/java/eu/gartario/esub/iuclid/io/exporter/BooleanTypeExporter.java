/*
 * Exports Boolean entries as the text "true" or "false", keeping the node unchanged.
 */
package eu.gartario.esub.iuclid.io.exporter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import eu.gartario.esub.iuclid.client.entities.IuclidItemType;

public class BooleanTypeExporter extends AbstractTypeExporter {

	@Override
	public boolean isExportingType(final String entryType) {
		return IuclidItemType.Boolean.is(entryType);
	}

	@Override
	public String exportValue(final ObjectNode entryDef, final JsonNode entryNode) {
		// Jackson's asBoolean defaults to false, so content it cannot read as a boolean becomes
		// "false".
		return String.valueOf(entryNode.asBoolean());
	}
}
