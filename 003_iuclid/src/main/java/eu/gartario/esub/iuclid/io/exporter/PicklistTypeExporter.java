/*
 * Exports picklist entries by replacing each phrase code with its phrase text from a map of phrase
 * groups. exportNode handles a single entry or an array, producing a node with a value and
 * optional remarks; exportValue reuses it and flattens every node into strings joined with a
 * quote-semicolon separator. Codes or groups not found in the map keep the raw code as the value.
 */
package eu.gartario.esub.iuclid.io.exporter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import eu.gartario.esub.iuclid.client.entities.IuclidItemType;
import eu.gartario.esub.iuclid.client.entities.phrases.PhraseGroupElem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class PicklistTypeExporter extends AbstractTypeExporter {

	private final Map<String, Set<PhraseGroupElem>> phrases;

	public PicklistTypeExporter(Map<String, Set<PhraseGroupElem>> phrases) {
		this.phrases = phrases;
	}

	@Override
	public boolean isExportingType(final String entryType) {
		return IuclidItemType.Picklist.is(entryType);
	}

	@Override
	public JsonNode exportNode(ObjectNode entryDef, JsonNode entryNode) {
        if (entryNode.isArray()) {
        	final ArrayNode attNodes = om.createArrayNode();
        	for (final JsonNode attNode : (ArrayNode)entryNode) {
        		attNodes.add(exportPicklistNode(entryDef, attNode));
        	}
        	return attNodes;
        } else {
        	return exportPicklistNode(entryDef, entryNode);
        }
	}

	/**
	 * Content may be an object with a code field or a bare code text node.
	 */
	public JsonNode exportPicklistNode(final JsonNode contentDef, final JsonNode content) {
   		final ObjectNode plNode = om.createObjectNode();
   		final String pcode = content.hasNonNull("code") ? content.get("code").asText() : content.asText();
   		String pval = pcode;
        // A unit phrase group takes precedence over the plain phrase group, which lets quantity
        // units reuse this lookup; without either field this throws.
        final String pgCode = contentDef.hasNonNull("unitPhrasegroup") ? contentDef.get("unitPhrasegroup").asText() : contentDef.get("phrasegroup").asText();
        if(phrases.containsKey(pgCode)) {
			// The first phrase in the group whose code matches is used.
			final Optional<PhraseGroupElem> pge = phrases.get(pgCode).stream().filter(p -> p.getPhrase().getCode().equals(pcode)).findFirst();
			pval = pge.isPresent() ? pge.get().getPhrase().getText() : pval;
        }
		if(content.hasNonNull("other")) {
			// Free text is appended with no separator, e.g. value X and other abc gives Xabc.
			pval += content.get("other").asText();
		}
		plNode.set("value", TextNode.valueOf(pval));
		if(content.hasNonNull("remarks")) {
			plNode.set("remarks", content.get("remarks"));
		}
		return plNode;
	}

	@Override
	public String exportValue(final ObjectNode entryDef, final JsonNode entryNode) {
		// Built through exportNode so the phrase lookup is shared with JSON export.
		final JsonNode plNode = exportNode(entryDef, entryNode);
		final List<JsonNode> plNodes = new ArrayList<>();
		if(plNode.isArray()) {
			plNode.elements().forEachRemaining(plNodes::add);
		} else {
			plNodes.add(plNode);
		}
		// Remarks follow their value, e.g. A with remarks r and then B give A";remarks:r";B.
		return plNodes.stream()
				.flatMap(plEntry -> exportPicklistValue(plEntry).stream())
				.collect(Collectors.joining("\";"));
	}

	public List<String> exportPicklistValue(final JsonNode plNode) {
		final List<String> plValues = new ArrayList<>();
   		// The value field is always set by exportPicklistNode, so no null check is needed here.
   		plValues.add(plNode.get("value").asText());
		if(plNode.hasNonNull("remarks")) {
			plValues.add("remarks:"+plNode.get("remarks").asText());
		}
		return plValues;
	}
}
