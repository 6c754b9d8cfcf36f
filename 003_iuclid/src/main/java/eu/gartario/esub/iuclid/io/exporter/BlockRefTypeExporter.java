/*
 * Replaces a block reference uuid with a readable value taken from the referenced block in the
 * export JSON. The entry definition supplies the accepted reference types and the field to select
 * by; the document type definition gives the block's own definition, and the resolver extracts the
 * value. When nothing can be extracted the original uuid node is returned unchanged.
 */
package eu.gartario.esub.iuclid.io.exporter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import eu.gartario.esub.iuclid.client.entities.IuclidItemType;
import eu.gartario.esub.iuclid.definition.util.DefinitionJsonUtil;
import eu.gartario.esub.iuclid.io.resolver.ImportBlockReferenceResolver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

public class BlockRefTypeExporter extends AbstractTypeExporter {

	private final ImportBlockReferenceResolver blockRefResolver;
	private final JsonNode docTypeDef;
	private final JsonNode exportJson;

	public BlockRefTypeExporter(ImportBlockReferenceResolver blockRefResolver, final JsonNode docTypeDef,
			final JsonNode exportJson) {
		this.blockRefResolver = blockRefResolver;
		this.docTypeDef = docTypeDef;
		this.exportJson = exportJson;
	}

	@Override
	public boolean isExportingType(final String entryType) {
		return IuclidItemType.BlockReference.is(entryType);
	}

	@Override
	public JsonNode exportNode(final ObjectNode entryDef, final JsonNode entryNode) {
        final String blockRefUuid = entryNode.asText();
        // The definition must hold a referenceTypes array; the names are joined to form the lookup
        // key, e.g. ["A","B"] gives "A, B".
        final Iterator<JsonNode> blockRefTypesIter = ((ArrayNode)entryDef.get("referenceTypes")).iterator();
        final List<String> blockRefTypesVals = new ArrayList<>();
        while(blockRefTypesIter.hasNext())
        	blockRefTypesVals.add(blockRefTypesIter.next().asText());
        final String blockRefType = String.join(", ", blockRefTypesVals);
        JsonNode blockContentDef = DefinitionJsonUtil.getEntryDefinition(docTypeDef, blockRefType);
        final JsonNode blockContent = DefinitionJsonUtil.getContentByUuid(exportJson, blockRefUuid);
        // The definition must also hold iip.selectBy; only the last path segment is passed to the
        // resolver.
        final String selectByFieldPath = entryDef.get("iip").get("selectBy").asText();
        final Optional<String> blockVal = blockRefResolver.extractReferencableBlockValue(DefinitionJsonUtil.getLeafName(selectByFieldPath), blockContentDef, blockContent);
        // Falling back to the input keeps the raw uuid in the output rather than an empty value.
        return blockVal.isPresent() ?TextNode.valueOf(blockVal.get()) : entryNode;
	}

	@Override
	public String exportValue(final ObjectNode entryDef, final JsonNode entryNode) {
		// The text form is the resolved value, or the uuid when resolution fails.
		return exportNode(entryDef, entryNode).asText();
	}
}
