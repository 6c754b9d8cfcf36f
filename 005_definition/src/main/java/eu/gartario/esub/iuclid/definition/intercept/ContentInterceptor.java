/*
 * Adapts entity and document JSON between the client and the type definitions held in
 * IuclidDefinition, changing each ObjectNode in place. On reads it copies the header name into a
 * "name" field and wraps every data-protection confidentiality value as {"code": value}. On writes
 * it moves the name back into the header, flattens confidentiality again and rejects picklists
 * that have remarks but no code. Type definitions are looked up by entity type or document type,
 * and when none exists only the name handling runs. Export and import strip or restore "name", and
 * the split and merge helpers reshape quantity and range unit fields using one path-to-node map
 * per pass.
 */
package eu.gartario.esub.iuclid.definition.intercept;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import eu.gartario.esub.iuclid.client.IuclidClientInterceptor;
import eu.gartario.esub.iuclid.client.entities.DocumentHeader;
import eu.gartario.esub.iuclid.client.entities.IuclidEntityType;
import eu.gartario.esub.iuclid.client.entities.IuclidItemType;
import eu.gartario.esub.iuclid.definition.IuclidDefinition;
import eu.gartario.esub.iuclid.definition.IuclidTypeIdentifier;
import eu.gartario.esub.iuclid.definition.util.DefinitionJsonUtil;
import eu.gartario.esub.iuclid.definition.util.DefinitionTypeIdentifier;
import eu.gartario.esub.iuclid.exceptions.IuclidClientException;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.IteratorUtils;
import org.apache.commons.lang3.StringUtils;

public class ContentInterceptor implements IuclidClientInterceptor {

	private static final String NAME_ATTR = "name";
	private static final String CONFIDENTIALITY_ATTR = "confidentiality";

	private final IuclidDefinition definition;
	/**
	 * Used only to build the scratch object in insertAfter.
	 */
	private final ObjectMapper om = new ObjectMapper();

	public ContentInterceptor(IuclidDefinition definition) {
		this.definition = definition;
	}

	@Override
	public void interceptGetEntity(IuclidEntityType entityType, DocumentHeader header, ObjectNode entity) {
		// The definition is keyed by the entity type's string form; with no match, confidentiality
		// stays in whatever shape the server sent.
		JsonNode typeDef = definition.getTypeDefinitions().get(new IuclidTypeIdentifier(entityType.toString()));
		if (typeDef != null)
			addDataProtectionConfidentialityStructure(typeDef, entity);
	}

	@Override
	public void interceptGetDocument(String docType, DocumentHeader header, ObjectNode document) {
		// The name is added before the type lookup, so documents without a type definition still
		// get it.
		addDocumentAttributes(header, document);
		JsonNode typeDef = definition.getTypeDefinitions().get(new IuclidTypeIdentifier(docType));
		if (typeDef != null)
			addDataProtectionConfidentialityStructure(typeDef, document);
	}

	@Override
	public void interceptPutEntity(IuclidEntityType entityType, DocumentHeader header, ObjectNode entity) throws IuclidClientException {
		JsonNode typeDef = definition.getTypeDefinitions().get(new IuclidTypeIdentifier(entityType.toString()));
		if (typeDef != null) {
			removeDataProtectionConfidentialityStructure(typeDef, entity);
			// The id text, for example "DEF - 123", only appears in the exception message. The
			// check runs after unwrapping, on the body that will be sent.
			validateEmptyPicklistWithRemarks(header.getDefinition() + " - " + header.getId(), typeDef, entity);
		}
	}

	@Override
	public void interceptPutDocument(String docType, DocumentHeader header, ObjectNode document, String name) throws IuclidClientException {
		// This runs before the type lookup, so "name" is always removed from the body, even when
		// no type definition matches.
		setDocumentHeader(header, document, name);
		JsonNode typeDef = definition.getTypeDefinitions().get(new IuclidTypeIdentifier(docType));
		if (typeDef != null) {
			removeDataProtectionConfidentialityStructure(typeDef, document);
			validateEmptyPicklistWithRemarks(header.getDefinition() + " - " + header.getId(), typeDef, document);
		}
	}

	@Override
	public void interceptExport(DocumentHeader header, ObjectNode document) {
		removeDocumentAttributes(document);
	}

	@Override
	public void interceptImport(DocumentHeader header, ObjectNode document) {
		// Only bodies whose definition's main type counts as a document get the name field; entity
		// bodies pass through untouched.
		if(!IuclidEntityType.isDocument(new IuclidTypeIdentifier(header.getDefinition()).getMaintype()))
			return;
		addDocumentAttributes(header, document);
	}

	@Override
	public void interceptExportDefinition(ObjectNode typeDefinition) {
		if (typeDefinition.hasNonNull("contents")) {
			ArrayNode contents = (ArrayNode) typeDefinition.get("contents");
			// Keeps the index of the last entry named "name", so at most one entry is removed per
			// call.
			int nameIndex = -1;
			for (int i = 0; i < contents.size(); i++) {
				if (NAME_ATTR.equals(contents.get(i).get("name").asText())) {
					nameIndex = i;
				}
			}
			if (nameIndex >= 0) {
				contents.remove(nameIndex);
			}
		}
	}

	/**
	 * An explicit name argument wins over the body's field. If neither is present, the header
	 * keeps its existing name. The body's field is removed in every case.
	 */
	private void setDocumentHeader(DocumentHeader header, ObjectNode body, String documentName) {
		if (documentName != null) {
			header.setName(documentName);
		} else if (body.has(NAME_ATTR)) {
			header.setName(body.get(NAME_ATTR).asText());
		}
		body.remove(NAME_ATTR);
	}

	private void addDocumentAttributes(DocumentHeader header, ObjectNode body) {
		// A null header name becomes "", so a read body always carries the field.
		body.put(NAME_ATTR, header.getName() == null ? "" : header.getName());
	}

	private void removeDocumentAttributes(ObjectNode body) {
		body.remove(NAME_ATTR);
	}

	private void addDataProtectionConfidentialityStructure(JsonNode typeDef, ObjectNode body) {
		// Collects the body's content nodes whose definition type is DataProtection, using the
		// type definition's contents to find them.
		Map<String, JsonNode> dpContents = DefinitionJsonUtil.getContentsWithDefinitionType(IuclidItemType.DataProtection.getName(), typeDef.get("contents"), body);
		for (JsonNode dpNode : dpContents.values()) {
			// Nodes without a non-null confidentiality are left as they are, so a missing value
			// never turns into {"code": ""}.
			if (!dpNode.hasNonNull(CONFIDENTIALITY_ATTR))
				continue;
			ObjectNode confStructureNode = body.objectNode();
			confStructureNode.set("code", body.textNode(dpNode.get(CONFIDENTIALITY_ATTR).asText()));
			((ObjectNode) dpNode).set(CONFIDENTIALITY_ATTR, confStructureNode);
		}
	}

	private void removeDataProtectionConfidentialityStructure(JsonNode typeDef, ObjectNode body) {
		Map<String, JsonNode> dpContents = DefinitionJsonUtil.getContentsWithDefinitionType(IuclidItemType.DataProtection.getName(), typeDef.get("contents"), body);
		for (JsonNode dpNode : dpContents.values()) {
			if (!dpNode.hasNonNull(CONFIDENTIALITY_ATTR))
				continue;

			JsonNode confNode = dpNode.get(CONFIDENTIALITY_ATTR);
			// Reverses the wrap, so {"code": "X"} becomes "X". A value that is already flat text
			// has no "code" field and stays unchanged, and so does an object without a code.
			if (confNode.hasNonNull("code"))
				((ObjectNode) dpNode).set(CONFIDENTIALITY_ATTR, body.textNode(confNode.get("code").asText()));
		}
	}

	private void validateEmptyPicklistWithRemarks(String docId, JsonNode typeDef, ObjectNode body) throws IuclidClientException {
		Map<String, JsonNode> plContents = DefinitionJsonUtil.getContentsWithDefinitionType(IuclidItemType.Picklist.getName(), typeDef.get("contents"), body);
		for (String path : plContents.keySet()) {
			JsonNode plNode = plContents.get(path);
			// A multiple picklist arrives as an array. Each element is checked under an indexed
			// path from addPathIndex, so the error names the exact element.
			if (plNode.isArray()) {
				Iterator<JsonNode> plNodeIter = plNode.iterator();
				int plNodeIdx = 0;
				while (plNodeIter.hasNext()) {
					validateEmptyPicklistWithRemarksNode(docId, DefinitionJsonUtil.addPathIndex(path, plNodeIdx), plNodeIter.next());
					plNodeIdx++;
				}
			} else {
				validateEmptyPicklistWithRemarksNode(docId, path, plNode);
			}
		}
	}

	private void validateEmptyPicklistWithRemarksNode(String docId, String path, JsonNode plNode) throws IuclidClientException {
		// A code that is missing, null or only whitespace counts as empty, and remarks count only
		// if non-blank. For example, {"code":"","remarks":"x"} throws, while
		// {"code":null,"remarks":" "} passes.
		boolean hasEmptyCode = !plNode.hasNonNull("code") || StringUtils.isBlank(plNode.get("code").asText());
		boolean hasFilledRemarks = plNode.hasNonNull("remarks") && StringUtils.isNotBlank(plNode.get("remarks").asText());
		if (hasEmptyCode && hasFilledRemarks) {
			throw new IuclidClientException(docId + ": Picklist value is not allowed to only contain remarks: " + path);
		}
	}

	private void splitQuantityRangeUnit(JsonNode typeDef, ObjectNode document) {
		// This map is built once, before any change, and is shared by the range pass and the
		// quantity pass; each parent is then found through it by path.
		Map<String, JsonNode> contentByPaths = DefinitionJsonUtil.getContentByPaths(document);

		DefinitionTypeIdentifier rangeTypeIdentifier = new DefinitionTypeIdentifier(IuclidItemType.Range.toString(), IuclidItemType.Range.toString());
		splitUnit(IuclidItemType.Range, DefinitionJsonUtil.getDefinitionTypes(rangeTypeIdentifier, typeDef.get("contents")), document, contentByPaths);

		DefinitionTypeIdentifier quantityTypeIdentifier = new DefinitionTypeIdentifier(IuclidItemType.Numeric.toString(), IuclidItemType.Quantity.toString());
		splitUnit(IuclidItemType.Quantity, DefinitionJsonUtil.getDefinitionTypes(quantityTypeIdentifier, typeDef.get("contents")), document, contentByPaths);
	}

	private void splitUnit(IuclidItemType type, Map<String, JsonNode> defNodesByPath, ObjectNode document, Map<String, JsonNode> contentByPaths) {
		if (defNodesByPath.isEmpty())
			return;

		Map<String, JsonNode> contentNodesPath = DefinitionJsonUtil.getContentsByDefPaths(defNodesByPath, document);
		for (String contentPath : contentNodesPath.keySet()) {
			String contentName = DefinitionJsonUtil.getLeafName(contentPath);
			JsonNode contentNode = contentNodesPath.get(contentPath);

			//Handle only range nodes that already include 'unit'
			if (IuclidItemType.Range.equals(type) && !contentNode.hasNonNull("unit"))
				continue;
			JsonNode unitNode = contentNode.get("unit");
			((ObjectNode) contentNode).remove("unit");

			//Add value field for quantities
			String parentPath = DefinitionJsonUtil.getParentPath(contentPath);
			ObjectNode parent = (ObjectNode) contentByPaths.get(parentPath);
			// insertAfter with the same name for position and insert overwrites the key in place.
			// So {"density":{"value":2,"unit":"u"}} has density become 2, still at its original
			// position.
			if (IuclidItemType.Quantity.equals(type) && contentNode.hasNonNull("value")) {
				JsonNode value = contentNode.get("value");
				insertAfter(parent, contentName, contentName, value);
			}

			//Set unit component after main node
			if (unitNode != null && !unitNode.isNull()) {
				// The unit gets its own sibling named after the content, e.g. "density" becomes
				// "densityUnit", placed directly after it.
				String unitName = contentName + "Unit";
				insertAfter(parent, contentName, unitName, unitNode);
			}

			//Remove node if all relevant values were moved
			if (IuclidItemType.Quantity.equals(type) && isEmpty(contentNode, new String[]{"value"})) {
				parent.remove(contentName);
			}
			//Remove node if all values were moved
			else if (IuclidItemType.Range.equals(type) && isEmpty(contentNode, new String[]{"lowerQualifier", "lowerValue", "upperQualifier", "upperValue"})) {
				parent.remove(contentName);
			}
		}
	}

	private boolean isEmpty(JsonNode node, String[] fieldNames) {
		// True when no listed field is present and non-null; an empty name array gives true.
		return Arrays.stream(fieldNames).noneMatch(node::hasNonNull);
	}

	/**
	 * ObjectNode has no positional insert, so every field is copied in order into a fresh node,
	 * with the new field added right after insertPosName. Then the parent is cleared and refilled.
	 * If insertPosName is absent, nothing is inserted.
	 */
	private void insertAfter(ObjectNode parent, String insertPosName, String insertName, JsonNode insertNode) {
		// The names are copied to a list first, so removing fields inside the loop does not
		// disturb the iteration.
		List<String> fieldNames = IteratorUtils.toList(parent.fieldNames());
		ObjectNode orderedParent = om.createObjectNode();
		for (String fieldName : fieldNames) {
			orderedParent.set(fieldName, parent.get(fieldName));
			if (fieldName.equals(insertPosName))
				orderedParent.set(insertName, insertNode);
			parent.remove(fieldName);
		}
		parent.setAll(orderedParent);
	}

	private void mergeQuantityRangeUnit(JsonNode typeDef, ObjectNode document) {
		Map<String, JsonNode> contentByPaths = DefinitionJsonUtil.getContentByPaths(document);

		// The order matters. Quantity values must be wrapped into {"value": n} before quantity
		// units merge, so that mergeUnit finds that wrapper under the origin name and sets "unit"
		// into it. The parents from contentByPaths are the same objects, because insertAfter
		// refills them in place.
		DefinitionTypeIdentifier rangeUnitTypeIdentifier = new DefinitionTypeIdentifier(IuclidItemType.Picklist.toString(), IuclidItemType.Range.toString());
		mergeUnit(IuclidItemType.Range, DefinitionJsonUtil.getDefinitionTypes(rangeUnitTypeIdentifier, typeDef.get("contents")), document, contentByPaths);

		DefinitionTypeIdentifier quantityValueTypeIdentifier = new DefinitionTypeIdentifier(IuclidItemType.Numeric.toString(), IuclidItemType.Quantity.toString());
		mergeQuantityValue(DefinitionJsonUtil.getDefinitionTypes(quantityValueTypeIdentifier, typeDef.get("contents")), document, contentByPaths);

		DefinitionTypeIdentifier quantityUnitTypeIdentifier = new DefinitionTypeIdentifier(IuclidItemType.Picklist.toString(), IuclidItemType.Quantity.toString());
		mergeUnit(IuclidItemType.Quantity, DefinitionJsonUtil.getDefinitionTypes(quantityUnitTypeIdentifier, typeDef.get("contents")), document, contentByPaths);
	}

	private void mergeQuantityValue(Map<String, JsonNode> defNodesByPath, ObjectNode document, Map<String, JsonNode> contentByPaths) {
		if (defNodesByPath.isEmpty())
			return;

		Map<String, JsonNode> contentNodesPath = DefinitionJsonUtil.getContentsByDefPaths(defNodesByPath, document);
		for (String contentPath : contentNodesPath.keySet()) {
			String contentName = DefinitionJsonUtil.getLeafName(contentPath);
			JsonNode contentNode = contentNodesPath.get(contentPath);

			String parentPath = DefinitionJsonUtil.getParentPath(contentPath);
			ObjectNode parent = (ObjectNode) contentByPaths.get(parentPath);

			ObjectNode qNode = parent.objectNode();
			qNode.set("value", contentNode);
			// The same-name insert replaces the bare number with the wrapper at the same position.
			insertAfter(parent, contentName, contentName, qNode);
		}
	}

	private void mergeUnit(IuclidItemType type, Map<String, JsonNode> defNodesByPath, ObjectNode document, Map<String, JsonNode> contentByPaths) {
		if (defNodesByPath.isEmpty())
			return;

		Map<String, JsonNode> contentNodesPath = DefinitionJsonUtil.getContentsByDefPaths(defNodesByPath, document);
		for (String contentPath : contentNodesPath.keySet()) {
			String unitName = DefinitionJsonUtil.getLeafName(contentPath);
			JsonNode unitNode = contentNodesPath.get(contentPath);

			String parentPath = DefinitionJsonUtil.getParentPath(contentPath);
			ObjectNode parent = (ObjectNode) contentByPaths.get(parentPath);

			JsonNode defNode = defNodesByPath.get(DefinitionJsonUtil.convertContentToDefinitionPath(contentPath));
			// The target field name comes from the unit definition's iip.originName. If that field
			// is missing, an empty object is created right after the unit field, before the unit
			// field is removed.
			String contentName = defNode.get("iip").get("originName").asText();
			ObjectNode contentNode = (ObjectNode) parent.get(contentName);
			if (contentNode == null) {
				contentNode = parent.objectNode();
				insertAfter(parent, unitName, contentName, contentNode);
			}
			contentNode.set("unit", unitNode);
			parent.remove(unitName);
		}
	}
}
