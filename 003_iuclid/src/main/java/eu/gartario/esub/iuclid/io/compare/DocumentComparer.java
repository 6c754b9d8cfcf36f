/*
 * Compares two document envelopes path by path against a document definition. It builds aligned
 * comparison trees and a map of differing paths. Each envelope is a JSON array whose element 1
 * holds the content and whose element 2, if present, holds an attachment dictionary. compare()
 * flattens both contents into path-to-node maps without UUIDs and walks the union of paths in
 * sorted order. It records leaf differences, rebuilds both contents side by side, and then derives
 * container results bottom-up from their children. compare() overwrites element 1 of both input
 * arrays, so the caller's envelopes are changed.
 */
package eu.gartario.esub.iuclid.io.compare;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import eu.gartario.esub.iuclid.DocumentDefinition;
import eu.gartario.esub.iuclid.client.entities.IuclidItemType;
import eu.gartario.esub.iuclid.definition.util.DefinitionJsonUtil;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class DocumentComparer {
	private final JsonNode definitionNode;
	private final JsonNode document1;
	private final JsonNode document2;
	private final ObjectMapper om = new ObjectMapper();

	/**
	 * Only the envelope shape is checked here: an array of at least two elements, since compare()
	 * reads element 1 as content.
	 */
	public DocumentComparer(DocumentDefinition definition, JsonNode document1, JsonNode document2) {
		this.definitionNode = om.valueToTree(definition);
		if (!document1.isArray() || document1.size() < 2) {
			throw new IllegalArgumentException("First document is not a document envelope structure");
		}
		this.document1 = document1;
		if (!document2.isArray() || document2.size() < 2) {
			throw new IllegalArgumentException("Second document is not a document envelope structure");
		}
		this.document2 = document2;
	}

	public DocumentCompareResult compare() {
		Map<String, JsonNode> defByPaths = DefinitionJsonUtil.getDefinitionsByPaths(null,
				definitionNode.get("contents"));

		// These maps have no guaranteed order; the sort below supplies it.
		Map<String, JsonNode> doc1Contents = removeUuidsForCompare(
				DefinitionJsonUtil.getContentByPaths(document1.get(1)));
		Map<String, JsonNode> doc2Contents = removeUuidsForCompare(
				DefinitionJsonUtil.getContentByPaths(document2.get(1)));

		// all relevant content paths in order of the definition
		Set<String> allContentPaths = new HashSet<>(doc1Contents.keySet());
		allContentPaths.addAll(doc2Contents.keySet());
		// Sorted order matters because a container must be registered in compDocContainers before
		// its children arrive; otherwise a child falls back to the root node.
		List<String> sortedContentPaths = allContentPaths.stream()
				.sorted(Comparator.comparing(DefinitionJsonUtil::convertToComparablePath)).toList();

		// initialize mutable data structures for compare
		ObjectNode compDoc1 = om.createObjectNode();
		// Maps a content path to the object or array node created for it, so later children can
		// find their parent.
		Map<String, JsonNode> compDocContainers1 = new HashMap<>();
		ObjectNode compDoc2 = om.createObjectNode();
		Map<String, JsonNode> compDocContainers2 = new HashMap<>();
		Map<String, DocumentCompareResultType> diffPaths = new LinkedHashMap<>();

		// go through paths and build the compare structures & diffPaths result
		for (String path : sortedContentPaths) {
			String defPath = DefinitionJsonUtil.convertContentToDefinitionPath(path);
			if (!defByPaths.containsKey(defPath)) {
				// Skipped paths get neither a difference entry nor a node in either comparison
				// tree.
				continue; // skip over paths unknown to the definition
			}

			JsonNode def = defByPaths.get(defPath);
			String defName = def.get("name").asText();
			boolean isContainer = DefinitionJsonUtil.isContainer(def);
			boolean isMultiple = DefinitionJsonUtil.isMultiple(def);
			boolean isIndexed = DefinitionJsonUtil.isIndexedPath(path);
			// True for one indexed entry of a repeated block; that entry becomes an object inside
			// the block's array, not a nested array.
			boolean isChildContainer = isContainer && isMultiple && isIndexed;
			String parentPath = DefinitionJsonUtil.getParentPath(path, true);
			// An indexed entry of a multiple field belongs to the array registered under its
			// unindexed path, not to the enclosing container.
			if (isMultiple && isIndexed) {
				parentPath = DefinitionJsonUtil.removePathIndex(path);
			}

			// add summary entries to diffResult
			if (!isContainer) {
				JsonNode doc1Content = doc1Contents.get(path);
				JsonNode doc2Content = doc2Contents.get(path);
				// for attachments only show the md5 checksum comparison
				if (DefinitionJsonUtil.isType(IuclidItemType.Attachment, def)) {
					doc1Content = getAttachmentDetailsForCompare(document1.get(2), doc1Content);
					doc2Content = getAttachmentDetailsForCompare(document2.get(2), doc2Content);
				}
				addDifference(diffPaths, path, doc1Content, doc2Content);
			}

			// determine what should end up in the comparison document
			JsonNode node1 = om.nullNode();
			JsonNode node2 = om.nullNode();
			if (isContainer) {
				node1 = isMultiple && !isChildContainer ? om.createArrayNode() : om.createObjectNode();
				node2 = isMultiple && !isChildContainer ? om.createArrayNode() : om.createObjectNode();
				compDocContainers1.put(path, node1);
				compDocContainers2.put(path, node2);
			} else if (isMultiple && !isIndexed) {
				node1 = om.createArrayNode();
				node2 = om.createArrayNode();
				compDocContainers1.put(path, node1);
				compDocContainers2.put(path, node2);
			} else {
				// A side without the path keeps JSON null, so both trees keep the same shape.
				if (doc1Contents.containsKey(path)) {
					node1 = doc1Contents.get(path);
				}
				if (doc2Contents.containsKey(path)) {
					node2 = doc2Contents.get(path);
				}
			}

			// add node to its parent container
			JsonNode parentNode1 = compDocContainers1.get(parentPath);
			JsonNode parentNode2 = compDocContainers2.get(parentPath);
			// Both container maps are always filled together, so checking the first one covers
			// both.
			if (parentNode1 == null) {
				parentNode1 = compDoc1;
				parentNode2 = compDoc2;
			}

			// Every path adds a node to both trees, so parallel arrays stay the same length and
			// their entries line up by index.
			if (parentNode1.isArray()) {
				((ArrayNode) parentNode1).add(node1);
				((ArrayNode) parentNode2).add(node2);
			} else {
				((ObjectNode) parentNode1).set(defName, node1);
				((ObjectNode) parentNode2).set(defName, node2);
			}

		}

		// aggregate diffPaths container results from child results (paths sorted so that
		// deepest paths come first)
		List<String> containerPaths = sortedContentPaths.stream()
				.filter(path -> DefinitionJsonUtil.isContainer(defByPaths.get(DefinitionJsonUtil.convertContentToDefinitionPath(path))))
				.sorted(Comparator.comparing(DefinitionJsonUtil::convertToComparablePath)).toList();
		// Deepest first means a nested container's own result is already in diffPaths when its
		// parent collects child results.
		for (String path : containerPaths.reversed()) {
			// Children are found with the same parent rule as the main loop: an indexed key maps
			// to its unindexed path, any other key to its parent path.
			List<DocumentCompareResultType> childResults = diffPaths.entrySet().stream()
					.filter(e -> path.equals(
							DefinitionJsonUtil.isIndexedPath(e.getKey()) ? DefinitionJsonUtil.removePathIndex(e.getKey())
									: DefinitionJsonUtil.getParentPath(e.getKey(), true)))
					.map(Map.Entry::getValue).toList();
			addChildDifferences(diffPaths, path, childResults);
		}

		((ArrayNode) document1).set(1, compDoc1);
		((ArrayNode) document2).set(1, compDoc2);

		return new DocumentCompareResult(document1, document2, diffPaths);
	}

	/**
	 * Absent values become JSON null before comparing. Examples: "" vs "x" gives EMPTY_FIRST, 1 vs
	 * 2 gives UNEQUAL, and null vs "" gives no entry.
	 */
	private void addDifference(Map<String, DocumentCompareResultType> diffPaths, String path, JsonNode node1,
			JsonNode node2) {
		node1 = node1 == null ? om.nullNode() : node1;
		node2 = node2 == null ? om.nullNode() : node2;
		// check equality
		if (node1.equals(node2)) {
			return;
		}
		boolean node1Empty = isNodeEmpty(node1);
		boolean node2Empty = isNodeEmpty(node2);
		// report equality for double-empty value
		if (node1Empty && node2Empty) {
			return;
		}
		// set result type
		DocumentCompareResultType resultType = DocumentCompareResultType.UNEQUAL;
		if (node1Empty) {
			resultType = DocumentCompareResultType.EMPTY_FIRST;
		} else if (node2Empty) {
			resultType = DocumentCompareResultType.EMPTY_SECOND;
		}
		diffPaths.put(path, resultType);
	}

	/**
	 * An empty child list leaves the container without an entry, meaning equal. Example:
	 * [EMPTY_FIRST, EMPTY_FIRST] gives EMPTY_FIRST, while [EMPTY_FIRST, EMPTY_SECOND] gives
	 * UNEQUAL.
	 */
	private void addChildDifferences(Map<String, DocumentCompareResultType> diffPaths, String path,
			List<DocumentCompareResultType> childResults) {
		if (childResults.isEmpty()) {
			return;
		}
		// if any child is UNEQUAL, set container to UNEQUAL
		if (childResults.stream().anyMatch(DocumentCompareResultType.UNEQUAL::equals)) {
			diffPaths.put(path, DocumentCompareResultType.UNEQUAL);
		} // if all children are not UNEQUAL, set container to same empty result type
		else if (childResults.stream().allMatch(DocumentCompareResultType.EMPTY_FIRST::equals)) {
			diffPaths.put(path, DocumentCompareResultType.EMPTY_FIRST);
		} else if (childResults.stream().allMatch(DocumentCompareResultType.EMPTY_SECOND::equals)) {
			diffPaths.put(path, DocumentCompareResultType.EMPTY_SECOND);
		} else {
			// if children don't have the same empty stats, set container to UNEQUAL
			diffPaths.put(path, DocumentCompareResultType.UNEQUAL);
		}

	}

	/**
	 * Without a dictionary or content the value is returned unchanged. An array of ids maps to an
	 * array of MD5s in the same order.
	 */
	private JsonNode getAttachmentDetailsForCompare(JsonNode docExt, JsonNode attContent) {
		if (docExt == null || docExt.get("attachment") == null || attContent == null) {
			return attContent;
		}
		JsonNode attDict = docExt.get("attachment");
		// if multiple attIds we need to return a list of MD5s
		if (attContent.isArray()) {
			ArrayNode attArray = om.createArrayNode();
			for (JsonNode attEntry : attContent) {
				attArray.add(getAttachmentMd5Node(attDict, attEntry));
			}
			return attArray;
		} else {
			return getAttachmentMd5Node(attDict, attContent);
		}
	}

	/**
	 * An unknown id, or an entry without md5, falls back to the raw id node so it can still be
	 * compared.
	 */
	private JsonNode getAttachmentMd5Node(JsonNode attDict, JsonNode attContent) {
		String attId = attContent.asText();
		if (attDict.get(attId) == null || attDict.get(attId).get("md5") == null) {
			return attContent;
		}
		return new TextNode(attDict.get(attId).get("md5").asText());
	}

	/**
	 * Counts as empty: null, "", [] and false. Numbers and objects never count, so 0 or {} are
	 * real values.
	 */
	private boolean isNodeEmpty(JsonNode node) {
		return node.isNull() || (node.isTextual() && StringUtils.isEmpty(node.asText()))
				|| (node.isArray() && node.size() == 0) || (node.isBoolean() && !node.asBoolean());
	}

	/**
	 * Drops every path ending in ".uuid" and strips a "uuid" field from object values in place, on
	 * the node itself rather than a copy.
	 */
	private Map<String, JsonNode> removeUuidsForCompare(Map<String, JsonNode> nodesByPath) {
		return nodesByPath.entrySet().stream()
				.filter(entry -> !entry.getKey().endsWith(".uuid")) // filter out all relevant uuids (UUIDs won't match)
				.collect(Collectors.toMap(Map.Entry::getKey, e -> {
					JsonNode node = e.getValue();
					// has("uuid") is true only for object nodes, so the cast below holds.
					if (node.has("uuid")) {
						((ObjectNode) node).remove("uuid");
					}
					return node;
				}));
	}
}
