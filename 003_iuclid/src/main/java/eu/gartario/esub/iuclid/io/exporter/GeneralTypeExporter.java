/*
 * Dispatches export to a fixed list of per-type exporters, picking the first one that claims the
 * entry's type from its definition. The constructor hands the shared inputs to the exporters that
 * need them: attachment info, block resolver with the document definition and export JSON, and the
 * phrase map for picklist, quantity and range. Types no exporter claims pass through unchanged.
 */
package eu.gartario.esub.iuclid.io.exporter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import eu.gartario.esub.iuclid.client.dto.AttachmentInfo;
import eu.gartario.esub.iuclid.client.entities.phrases.PhraseGroupElem;
import eu.gartario.esub.iuclid.io.resolver.ImportBlockReferenceResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GeneralTypeExporter extends AbstractTypeExporter {

	/**
	 * Order matters because the first matching exporter wins in both export methods.
	 */
	private final List<AbstractTypeExporter> exporters = new ArrayList<>();

	public GeneralTypeExporter(final Map<String,AttachmentInfo> exportAttachments,
			final ImportBlockReferenceResolver blockRefResolver, final JsonNode docTypeDef, final JsonNode exportJson,
			final Map<String, Set<PhraseGroupElem>> phrases) {
		exporters.add(new BooleanTypeExporter());
		exporters.add(new DateTypeExporter());
		exporters.add(new NumericTypeExporter());
		exporters.add(new TextTypeExporter());
		exporters.add(new DefinitionRefTypeExporter());
		exporters.add(new InventoryRefTypeExporter());
		exporters.add(new AttachmentTypeExporter(exportAttachments));
		exporters.add(new BlockRefTypeExporter(blockRefResolver, docTypeDef, exportJson));
		exporters.add(new PicklistTypeExporter(phrases));
		exporters.add(new QuantityTypeExporter(phrases));
		exporters.add(new RangeTypeExporter(phrases));
	}

	@Override
	public boolean isExportingType(final String entryType) {
		return exporters.stream().anyMatch(v -> v.isExportingType(entryType));
	}

	@Override
	public JsonNode exportNode(final ObjectNode entryDef, final JsonNode entryNode) {
		for(AbstractTypeExporter converter : exporters) {
			// The entry definition must have a type field, otherwise get returns null and this
			// throws.
			if(converter.isExportingType(entryDef.get("type").asText())) {
				return converter.exportNode(entryDef, entryNode);
			}
		}
		// Unclaimed types return the content node as it came in.
		return entryNode;
	}

	@Override
	public String exportValue(final ObjectNode entryDef, final JsonNode entryNode) {
		for(AbstractTypeExporter converter : exporters) {
			if(converter.isExportingType(entryDef.get("type").asText())) {
				return converter.exportValue(entryDef, entryNode);
			}
		}
		// Same fallback for text: the raw node text.
		return entryNode.asText();
	}

}
