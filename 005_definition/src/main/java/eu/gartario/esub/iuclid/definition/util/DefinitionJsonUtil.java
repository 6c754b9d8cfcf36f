package eu.gartario.esub.iuclid.definition.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import eu.gartario.esub.iuclid.client.IuclidClient;
import eu.gartario.esub.iuclid.client.entities.IuclidItemType;
import eu.gartario.esub.iuclid.client.entities.phrases.PhraseGroupElem;
import eu.gartario.esub.iuclid.definition.report.BlockPaths;
import eu.gartario.esub.iuclid.definition.report.RequiredAttribute;
import eu.gartario.esub.iuclid.exceptions.IuclidClientException;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.IteratorUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Utility methods to perform frequently used operations of the iuclid definition json.
 * ALL METHODS MUST BE STATIC!!!!
 */
public class DefinitionJsonUtil {


    /**
     * Transforms the given content path to a path matching the definition's path.
     * e.g. a.b.c.d[0].e -> a.b.c.d.e
     *
     * @param contentPath
     *            The content path to convert.
     * @return The path - without indexes of multiple fields!
     */
    public static String convertContentToDefinitionPath(String contentPath) {
        if (StringUtils.isEmpty(contentPath)) return contentPath;
        // Only bracketed digit runs are removed, so "a.b[12].c" becomes "a.b.c". Null and empty
        // input are returned as given.
        return contentPath.replaceAll("\\[[0-9]+\\]", "");
    }

    /**
     * Converts a content path to a comparable String with leading zeros for numeric segments.
     * This is useful for String sorting as index values like a[2] and a[10] will be replaced by a.0000002 and a.0000010 respectively.
     *
     * @param contentPath
     *            The content path to convert.
     * @return A comparable String.
     */
    public static String convertToComparablePath(String contentPath) {
        // Brackets become separators, so "a[2].b" splits into a, 2, b and becomes "a.0000002.b".
        // The result carries no brackets and is meant only for comparing.
        String[] segments = contentPath.replace("[", ".").replace("]", "").split("\\.");
        return String.join(".", Arrays.stream(segments).map(s -> {
            try {
                // Seven-digit padding orders indexes correctly up to 9999999. Longer numbers keep
                // their own width, values beyond the int range fail parsing and stay as text, and
                // a field name made only of digits is padded as well.
                return String.format("%07d", Integer.parseInt(s));
            } catch (NumberFormatException e) {
                return s;
            }
        }).toList());
    }

    /**
     * Gets all phrasegroup codes of the given definition.
     *
     * @param typeDefinition the type definition
     * @return a Set of Strings containing the phrasegroup codes
     */
    public static Set<String> getPhrasegroupCodes(JsonNode typeDefinition) {
        return getPhrasegroupCodes(typeDefinition, false);
    }

    /**
     * Gets all phrasegroup codes of the given definition.
     * <p>If onlyUnitPhrasegroupCodes is set to true, only the phrase group codes for unit picklists of quantities and ranges are used.</p>
     *
     * @param typeDefinition           the type definition
     * @param onlyUnitPhrasegroupCodes whether to use only unit picklist phrase group codes
     * @return a Set of Strings containing the phrasegroup codes
     */
    public static Set<String> getPhrasegroupCodes(JsonNode typeDefinition, boolean onlyUnitPhrasegroupCodes) {
        Set<String> phrasegroupCodes = new HashSet<>();
        // Codes shared by picklists and unit picklists collapse into one entry of the set. Nested
        // block and data protection contents are included through getDefinitionsByType.
        if (!onlyUnitPhrasegroupCodes) {
            for (JsonNode picklist : getDefinitionsByType(typeDefinition.get("contents"), IuclidItemType.Picklist)) {
                phrasegroupCodes.add(picklist.get("phrasegroup").textValue());
            }
        }
        for (JsonNode quantity : getDefinitionsByType(typeDefinition.get("contents"), IuclidItemType.Quantity)) {
            // Quantities and ranges without a unitPhrasegroup contribute nothing.
            if (quantity.has("unitPhrasegroup")) {
                phrasegroupCodes.add(quantity.get("unitPhrasegroup").textValue());
            }
        }
        for (JsonNode range : getDefinitionsByType(typeDefinition.get("contents"), IuclidItemType.Range)) {
            if (range.has("unitPhrasegroup")) {
                phrasegroupCodes.add(range.get("unitPhrasegroup").textValue());
            }
        }
        return phrasegroupCodes;
    }

    /**
     * Gets the phrasegroups used in the given type definition.
     *
     * @param client         the IUCLID client
     * @param typeDefinition the type definition
     * @return a Map of Strings to Sets of PhraseGroupElems
     * @throws IuclidClientException
     */
    public static Map<String, Set<PhraseGroupElem>> getPhrasegroups(IuclidClient client, JsonNode typeDefinition) throws IuclidClientException {
        return getPhrasegroups(client, typeDefinition, false);
    }

    /**
     * Gets the phrasegroups used in the given type definition.
     * <p>If onlyUnitPhrasegroups is set to true, only the phrase group codes for unit picklists of quantities and ranges are used.</p>
     *
     * @param client               the IUCLID client
     * @param typeDefinition       the type definition
     * @param onlyUnitPhrasegroups whether to use only unit picklist phrase group codes
     * @return a Map of Strings to Sets of PhraseGroupElems
     * @throws IuclidClientException
     */
    public static Map<String, Set<PhraseGroupElem>> getPhrasegroups(IuclidClient client, JsonNode typeDefinition, boolean onlyUnitPhrasegroups)
            throws IuclidClientException {
        Set<JsonNode> typeDefinitions = new HashSet<>();
        typeDefinitions.add(typeDefinition);
        return getPhrasegroups(client, typeDefinitions, onlyUnitPhrasegroups);
    }

    /**
     * Gets the phrasegroups used in the given collection of type definitions.
     *
     * @param client          the IUCLID client
     * @param typeDefinitions the collection of type definitions
     * @return a Map of Strings to Sets of PhraseGroupElems
     * @throws IuclidClientException
     */
    public static Map<String, Set<PhraseGroupElem>> getPhrasegroups(IuclidClient client, Collection<JsonNode> typeDefinitions) throws IuclidClientException {
        return getPhrasegroups(client, typeDefinitions, false);
    }

    /**
     * Gets the phrasegroups used in the given collection of type definitions.
     * <p>If onlyUnitPhrasegroups is set to true, only the phrase group codes for unit picklists of quantities and ranges are used.</p>
     *
     * @param client               the IUCLID client
     * @param typeDefinitions      the collection of type definitions
     * @param onlyUnitPhrasegroups whether to use only unit picklist phrase group codes
     * @return a Map of Strings to Sets of PhraseGroupElems
     * @throws IuclidClientException
     */
    public static Map<String, Set<PhraseGroupElem>> getPhrasegroups(IuclidClient client, Collection<JsonNode> typeDefinitions, boolean onlyUnitPhrasegroups)
            throws IuclidClientException {
        Map<String, Set<PhraseGroupElem>> picklistsById = new HashMap<>();
        for (JsonNode typeDefinition : typeDefinitions) {
            for (String phraseGroupCode : getPhrasegroupCodes(typeDefinition, onlyUnitPhrasegroups)) {
                // Each distinct code is fetched from the client only once across all given
                // definitions. A client failure aborts the call, and no partial map is returned.
                if (!picklistsById.containsKey(phraseGroupCode)) {
                    Set<PhraseGroupElem> phrases = client.getPhrases(phraseGroupCode);
                    picklistsById.put(phraseGroupCode, phrases);
                }
            }
        }
        return picklistsById;
    }

    /**
     * Returns the index within the given contents field names by the specified field name.
     *
     * @param contents  ArrayNode of field definitions
     * @param fieldName The name of the field.
     * @return The index of the field within the given contents or -1 if no field 'fieldName' exists in the given contents.
     */
    public static int getIndexInContentsByName(ArrayNode contents, String fieldName) {
        int idx = 0;
        for (JsonNode field : contents) {
            // The first entry with that name wins. Every entry needs a name field, or asText fails
            // on the missing node.
            if (fieldName.equals(field.get("name").asText()))
                return idx;
            idx++;
        }
        return -1;
    }

    /**
     * Gets all entry definitions of a specified document definition type.
     * <p>Note: contents of block entries are included in the search too (as if inlined on their position).</p>
     *
     * @param jsonNode the parent node to search at.
     * @param itemType the document definition type.
     * @return list of definitions found.
     */
    public static List<JsonNode> getDefinitionsByType(JsonNode jsonNode, IuclidItemType itemType) {
        List<JsonNode> foundDefinitions = new ArrayList<>();
        if (jsonNode == null || !jsonNode.isArray())
            return foundDefinitions;

        for (JsonNode contentEntry : jsonNode) {
            // The type check comes first, so a block that matches itemType is returned but not
            // searched, and blocks nested inside it are not returned. Results follow document
            // order, depth-first, and every entry must carry a type field.
            if (itemType.getName().equals(contentEntry.get("type").textValue()))
                foundDefinitions.add(contentEntry);
            else if (IuclidItemType.Block.getName().equals(contentEntry.get("type").textValue())
                    || IuclidItemType.DataProtection.getName().equals(contentEntry.get("type").textValue())) {
                // if a entry of type block (and data protections) is found then search the contents of this entry also for the given type
                foundDefinitions.addAll(getDefinitionsByType(contentEntry.get("contents"), itemType));
            }
        }
        return foundDefinitions;
    }

    /**
     * Gets all attachment definitions of a iuclid document.
     *
     * @param entityDefinition Definition of the iuclid document.
     * @return map with attachment contents path as key and attachment entry as value.
     */
    public static Map<String, JsonNode> getAttachmentDefinitions(JsonNode entityDefinition) {
        return getDefinitionTypes(IuclidItemType.Attachment.getName(), entityDefinition.get("contents"));
    }

    /**
     * Gets all block reference definitions of a iuclid document.
     *
     * @param entityDefinition Definition of the iuclid document.
     * @return map with block reference contents path as key and block reference entry as value.
     */
    public static Map<String, JsonNode> getBlockRefDefinitions(JsonNode entityDefinition) {
        return getDefinitionTypes(IuclidItemType.BlockReference.getName(), entityDefinition.get("contents"));
    }

    /**
     * Gets all references of type document definitions of a iuclid document.
     *
     * @param entityDefinition Definition of the iuclid document.
     * @return map with reference (type document) contents path as key and reference entry as value.
     */
    public static Map<String, JsonNode> getDocRefDefinitions(JsonNode entityDefinition) {
        return getDefinitionTypes(IuclidItemType.DocumentReference.getName(), entityDefinition.get("contents"));
    }

    /**
     * Gets all block reference types contained in the given iuclid document definition.
     *
     * @param typeDefinition The iuclid document definition.
     * @return set with all block reference types of the iuclid document definition.
     */
    public static Set<String> getBlockRefTypesInDefinition(JsonNode typeDefinition) {
        Map<String, JsonNode> blockRefDefs = getBlockRefDefinitions(typeDefinition);
        List<Iterator<JsonNode>> blockRefTypeIterators = blockRefDefs.keySet().stream()
                .map(path -> ((ArrayNode) blockRefDefs.get(path).get("referenceTypes")).iterator())
                .collect(Collectors.toList());

        Set<String> blockRefTypes = new HashSet<>();

        for (Iterator<JsonNode> blockRefTypeIter : blockRefTypeIterators) {
            while (blockRefTypeIter.hasNext()) {
                blockRefTypes.add(blockRefTypeIter.next().asText());
            }
        }

        return blockRefTypes;
    }

    /**
     * Gets the definitions of the specified type under the given parent contents, recursively traversing child contents also.
     * e.g. a part of the definition is:
     * { "name": "a", "contents": [
     * { name: "b", { "contents": [
     * { name: "c", type: <type> }
     * ]}}
     * ]}
     * Then the result will be: [ a.b.c: { name: "c", type: <type> } ]
     *
     * @param type   The DefinitionType to find in the definition contents.
     * @param parent The parent element of the definition contents to search.
     * @return The map of all DefinitionType paths that were found.
     */
    public static Map<String, JsonNode> getDefinitionTypes(String type, JsonNode parent) {
        return getDefinitionTypes(type, parent, "");
    }

    /**
     * See {@link eu.gartario.esub.iuclid.definition.util.DefinitionJsonUtil#getDefinitionTypes(String, JsonNode)}
     *
     * @param type        The DefinitionType to find in the definition contents.
     * @param parent      The parent element of the definition contents to search.
     * @param parentElement The current definition parent element path.
     * @return The map of all DefinitionType paths that were found, prefixed with the given definition parent element path.
     */
    public static Map<String, JsonNode> getDefinitionTypes(String type, JsonNode parent, String parentElement) {
        DefinitionTypeIdentifier typeIdentifier = new DefinitionTypeIdentifier();
        typeIdentifier.setType(type);
        return getDefinitionTypes(typeIdentifier, parent, parentElement);
    }

    /**
     * See {@link #getDefinitionTypes(String, JsonNode)}
     */
    public static Map<String, JsonNode> getDefinitionTypes(DefinitionTypeIdentifier typeIdentifier, JsonNode parent) {
        return getDefinitionTypes(typeIdentifier, parent, "");
    }

    /**
     * See {@link eu.gartario.esub.iuclid.definition.util.DefinitionJsonUtil#getDefinitionTypes(String, JsonNode, String)}
     */
    public static Map<String, JsonNode> getDefinitionTypes(DefinitionTypeIdentifier typeIdentifier, JsonNode parent, String parentElement) {
        return getDefinitionTypes(typeIdentifier, parent, parentElement, false);
    }

    /**
     * See {@link eu.gartario.esub.iuclid.definition.util.DefinitionJsonUtil#getDefinitionTypes(String, JsonNode, String)}
     * Hint: The parameter inTabular is used internally and should be set to false.
     */
    private static Map<String, JsonNode> getDefinitionTypes(DefinitionTypeIdentifier typeIdentifier, JsonNode parent,
                                                            String parentElement, boolean inTabular) {
        Map<String, JsonNode> definitionTypes = new HashMap<>();
        if (parent == null) return definitionTypes;

        // Only an array of entries is searched; any other node yields an empty map.
        if (parent.isArray()) {
            Iterator<JsonNode> childIterator = parent.iterator();
            while (childIterator.hasNext()) {
                JsonNode childNode = childIterator.next();
                String childName = childNode.get("name").textValue();
                if (typeIdentifier.matches(childNode, inTabular)) {
                    // Keys are index-free definition paths. A path found again later overwrites
                    // the earlier entry.
                    definitionTypes.put(joinPath(parentElement, childName), childNode);
                }
                // Unlike getDefinitionsByType, any entry with non-null contents is descended into,
                // whatever its type, and a matching entry is still searched below.
                if (childNode.hasNonNull("contents")) {
                    // Once inside a tabular block, inTabular stays true for all descendants and is
                    // passed to matches for each of them.
                    boolean childTabular = childNode.hasNonNull("type") && IuclidItemType.Block.is(childNode.get("type").asText()) &&
                            childNode.hasNonNull("tabular") && childNode.get("tabular").asBoolean();
                    definitionTypes.putAll(getDefinitionTypes(typeIdentifier, childNode.get("contents"),
                            joinPath(parentElement, childName), childTabular || inTabular));
                }
            }
        }

        return definitionTypes;
    }

    /**
     * Joins the given path elements by a '.'.
     *
     * @param parent The parent path.
     * @param child  The child path to append.
     * @return The joined path.
     */
    public static String joinPath(String parent, String child) {
        // A null or empty parent yields the child alone, which callers starting from a null path
        // rely on.
        return StringUtils.isNotEmpty(parent) ? (parent + "." + child) : child;
    }

    /**
     * Adds the index of the contents path.
     *
     * @param path The contents path without any index.
     * @param idx  The index to add.
     * @return The contents path with the appended index to the end.
     */
    public static String addPathIndex(String path, int idx) {
        // An already indexed path is returned unchanged and idx is ignored: ("a.b", 3) gives
        // "a.b[3]", while ("a.b[0]", 3) stays "a.b[0]".
        return path + (path.endsWith("]") ? "" : "[" + idx + "]");
    }

    /**
     * Returns whether the last path element is indexed (e.g. phases[0]).
     *
     * @param path The contents path to check whether it is indexed.
     * @return true, if the last path element is indexed.
     */
    public static boolean isIndexedPath(String path) {
        return path.endsWith("]");
    }

    /**
     * See {@link DefinitionJsonUtil#addPathIndex(String, int)}
     *
     * @param path The contents path that may contain an index at the end.
     * @return The contents path with the removed index at the end.
     */
    public static String removePathIndex(String path) {
        // Only the last index is removed: "a[1].b[2]" gives "a[1].b".
        return isIndexedPath(path) ? path.substring(0, path.lastIndexOf('[')) : path;
    }

    /**
     * Gets the parent path from the given path:
     * e.g. getParentPath("a.b.c.d") returns a.b.c
     *
     * @param path the path
     * @return the parent path
     */
    public static String getParentPath(String path) {
        return getParentPath(path, false);
    }

    /**
     * Gets the parent path from the given path:
     * e.g. getParentPath("a.b.c.d") returns a.b.c
     *
     * @param path      the path element of which to get the parent
     * @param untilRoot determines whether the parent path should be truncated to the empty string or the first path element
     * @return the parent path
     */
    public static String getParentPath(String path, boolean untilRoot) {
        String[] pathSegments = path.split("\\.");
        // Only dots separate segments, so indexes stay with their segment: "a.b[1].c" gives
        // "a.b[1]". A single segment "a" gives "a" itself, or "" when untilRoot is true.
        return pathSegments.length > 1 ? String.join(".", Arrays.copyOfRange(pathSegments, 0, pathSegments.length - 1)) : untilRoot ? "" : pathSegments[0];
    }

    /**
     * Gets the leaf element name of the given path:
     * e.g. getLeafName("a.b.c.d") returns d
     *
     * @param path of the name
     * @return last part of the path
     */
    public static String getLeafName(String path) {
        String[] pathSegments = path.split("\\.");
        // The leaf keeps its index: "a.b[2]" gives "b[2]".
        return pathSegments[pathSegments.length - 1];
    }

    /**
     * Gets the definition of the given path.
     *
     * @param typeDefinition type definition to extract the definition from
     * @param defEntryPath   path of the definition entry to extract
     * @return the definition of the entry
     */
    public static JsonNode getEntryDefinition(JsonNode typeDefinition, String defEntryPath) {
        // Indexes are removed first, so content paths such as "a[0].b" are accepted.
        return getEntryDefinition(typeDefinition, convertContentToDefinitionPath(defEntryPath).split("\\."));
    }

    /**
     * Gets a definition of a given path elements.
     *
     * @param typeDefinition type definition to extract the definition from
     * @param attrElems      path elements of the definition entry to extract
     * @return the definition of the entry
     */
    public static JsonNode getEntryDefinition(JsonNode typeDefinition, String[] attrElems) {
        JsonNode typeContents = typeDefinition.get("contents");
        if (typeContents == null) return null;
        JsonNode currentNode = null, currentContents = typeContents;
        for (String attrElem : attrElems) {
            // current path has children
            if (currentContents != null && currentContents.isArray()) {
                // search the entry in the current path array
                Iterator<JsonNode> childIterator = currentContents.iterator();
                boolean foundChild = false;
                while (childIterator.hasNext()) {
                    JsonNode childNode = childIterator.next();
                    if (attrElem.equals(childNode.get("name").textValue())) {
                        foundChild = true;
                        currentNode = childNode;
                        currentContents = childNode.get("contents");
                        break;
                    }
                }
                // A segment that names no entry makes the whole lookup return null.
                if (!foundChild) return null;
            }
        }
        // With no segments the type definition itself is returned.
        return currentNode == null ? typeDefinition : currentNode;
    }

    public static ObjectNode addEmptyBlockEntry(String blockPath, JsonNode typeDefinition, ObjectNode parentNode, boolean hasNoElements) {
        // Builds an object with every field of the block definition at blockPath, hangs it into
        // parentNode at the same path and returns the node that now stands for the block.
        ObjectMapper objectMapper = new ObjectMapper();
        ObjectNode blockNode = objectMapper.createObjectNode();
        // With an empty blockPath the top-level fields of the type definition are added to
        // parentNode itself, and parentNode is returned. getEntryDefinition with no segments
        // yields the type definition, and nothing is inserted anywhere.
        if (StringUtils.isEmpty(blockPath)) blockNode = parentNode;
        String[] blockPathElems = StringUtils.isEmpty(blockPath) ? new String[0] : blockPath.split("\\.");

        // create block node with all the fields that are defined in the block definition and assign empty array nodes to multiple fields
        JsonNode blockDef = DefinitionJsonUtil.getEntryDefinition(typeDefinition, blockPathElems);
        // blockPath must name an existing entry with a contents array and carry no content
        // indexes, because the segments are matched against definition names and field names as
        // they are.
        ArrayNode contents = (ArrayNode) blockDef.get("contents");
        for (JsonNode node : contents) {
            String nodeName = node.get("name").textValue();
            // Fields that hold a value keep it. Fields that are missing or JSON null are
            // (re)initialised, so calling this on a filled node only completes it.
            if (blockNode.hasNonNull(nodeName)) {
                continue;
            }
            // Only a JSON boolean true marks the field as multiple here. booleanValue is false for
            // a textual "true", unlike isMultiple, which uses asBoolean.
            if (node.get("multiple") != null && node.get("multiple").booleanValue()) {
                blockNode.set(nodeName, blockNode.arrayNode());
            } else {
                // Jackson's ObjectNode.set stores a NullNode for a Java null, so single fields
                // appear as explicit JSON nulls. That NullNode is what the placement step further
                // down replaces with a nested block.
                blockNode.set(nodeName, null);
            }
        }

        // add empty block to parent
        if (blockPathElems.length != 0) {
            // For a one-segment path the subarray is empty, and getLatestNodeByPath returns
            // parentNode itself. For longer paths it follows the last element of every non-empty
            // array on the way.
            AbstractMap.SimpleEntry<String, JsonNode> insertParentNode = getLatestNodeByPath(parentNode, ArrayUtils.subarray(blockPathElems, 0, blockPathElems.length - 1));
            String blockName = blockPathElems[blockPathElems.length - 1];
            JsonNode insertNode = insertParentNode.getValue().get(blockName);
            if (insertNode instanceof ArrayNode) {
                // if block array is empty and we only want to have one block create a new block node, not reuse an existing one.
                if (!hasNoElements || ((ArrayNode) insertNode).isEmpty()) {
                    ((ArrayNode) insertNode).add(blockNode);
                } else {
                    blockNode = (ObjectNode) ((ArrayNode) insertNode).get(((ArrayNode) insertNode).size() - 1);
                }
            } else if (insertParentNode.getValue().get(blockName) instanceof NullNode) {
                ((ObjectNode) insertParentNode.getValue()).set(blockName, blockNode);
            }
        }
        return blockNode;
    }

    /**
     * Gets all sub element paths and sub block paths (recursively) of the given definition.
     *
     * @param parentPath        path to append the contentDefinition names to.
     * @param contentDefinition definition content array of which to get the definition paths from.
     * @return a BlockPaths object containing the paths to all sub element and sub block elements.
     */
    public static BlockPaths getOrderedBlockPaths(String parentPath, ArrayNode contentDefinition) {
        BlockPaths paths = new BlockPaths();
        paths.setPath(parentPath);
        // Null contents give a BlockPaths that holds only its own path.
        if (contentDefinition == null) return paths;

        for (JsonNode node : contentDefinition) {
            String nodePath = node.get("name").textValue();
            if (!StringUtils.isEmpty(parentPath)) {
                nodePath = DefinitionJsonUtil.joinPath(parentPath, nodePath);
            }
            // Blocks and data protections become nested BlockPaths and are not listed among the
            // element paths. Everything keeps definition order.
            if (IuclidItemType.Block.is(node.get("type").textValue()) || IuclidItemType.DataProtection.is(node.get("type").textValue())) {
                // is block
                paths.getBlockPaths().add(getOrderedBlockPaths(nodePath, (ArrayNode) node.get("contents")));
            } else {
                // block element leaf
                paths.getElementPaths().add(nodePath);
            }
        }

        return paths;
    }

    /**
     * Gets the latest node at the specified path that was added (when using addEmptyBlockEntry).
     *
     * @param node              node to search the path from.
     * @param attrPathElems     path elements below the given node to search the latest node for.
     * @return a SimpleEntry containing the contents path of the leaf element and the leaf element node.
     */
    public static AbstractMap.SimpleEntry<String, JsonNode> getLatestNodeByPath(ObjectNode node, String[] attrPathElems) {
        String path = null;
        JsonNode parentNode = node;

        for (String attr : attrPathElems) {
            // path starts as null. joinPath treats null like empty, so the first segment gets no
            // leading dot.
            path = joinPath(path, attr);
            // A missing field makes parentNode null, and the next segment then fails with a
            // NullPointerException.
            parentNode = parentNode.get(attr);
            // Empty arrays are not indexed: the path stays "a" and the array itself becomes the
            // current node. With a holding two elements, the segments [a, b] give "a[1].b".
            if (parentNode instanceof ArrayNode && !((ArrayNode) parentNode).isEmpty()) {
                int parentIdx = ((ArrayNode) parentNode).size() - 1;
                path = addPathIndex(path, parentIdx);
                parentNode = ((ArrayNode) parentNode).get(parentIdx);
            }
        }

        // With no segments, the result is a null path paired with the given node.
        return new AbstractMap.SimpleEntry<>(path, parentNode);
    }

    /**
     * Gets definition paths from content json of the definition.
     * The output paths depend on the given path and the path contained in the DefinitionNode subtree.
     * e.g. path: "a.b.c" and definitionNode: { "name": "new_name", "type": <type> }
     * -> Result: "a.b.c.new_name": { "name": "new_name", "type": "<type>" }
     * <p>
     * Sample data:
     * </p>
     * <pre>
     *
     * {
     *   "contents": [
     *     {
     *       "help-text": "",
     *       "mandatory": false,
     *       "name": "studyType",
     *       "percentageCompleteness": 60,
     *       "picklistExtendable": true,
     *       "tabular": true,
     *       "type": "picklist",
     *       "phrasegroup": "study_relevance",
     *       "multiple": false
     *     }
     *   ]
     * }
     *
     * </pre>
     * Result (the value is the complete definition entry):
     * <pre>
     * "studyType": {
     *             "help-text": "",
     *             "mandatory": false,
     *             "name": "studyType",
     *             ...
     *         }
     * </pre>
     *
     * @param path    parent path of the definition node
     * @param defNode definition subtree of the given path
     * @return a map of paths to definition nodes
     */
    public static Map<String, JsonNode> getDefinitionsByPaths(String path, JsonNode defNode) {
        Map<String, JsonNode> defsByPath = new HashMap<>();
        if (defNode == null || !defNode.isArray()) return defsByPath;

        for (JsonNode contentEntry : defNode) {
            String name = contentEntry.get("name").asText();
            String entryPath = joinPath(path, name);
            // The block and data protection entries are keyed themselves as well as their
            // children, so both "a" and "a.b" appear. Entries of other types are not descended
            // into.
            defsByPath.put(entryPath, contentEntry);
            String entryType = contentEntry.get("type").textValue();
            if (IuclidItemType.Block.is(entryType) || IuclidItemType.DataProtection.is(entryType)) {
                // if a entry of type block (and data protections) is found then also collect the paths of the contents of this entry
                defsByPath.putAll(getDefinitionsByPaths(entryPath, contentEntry.get("contents")));
            }
        }

        return defsByPath;
    }

    /**
     * Gets content entries at paths defined as the given type in the definition.
     * See {@link #getContentsByDefPaths(Map, JsonNode)}
     *
     * @param defType definition type to filter by
     * @param typeDef definition of the contents
     * @param content content to get the contents from
     * @return contents matching the given definition type
     */
    public static Map<String, JsonNode> getContentsWithDefinitionType(String defType, JsonNode typeDef, JsonNode content) {
        return getContentsByDefPaths(getDefinitionTypes(defType, typeDef), content);
    }

    /**
     * Gets all paths of the content JSON given.
     * For arrays, index marks are appended to the path and names of fields are separated by a dot (.).
     * Sample data:
     * <pre>
     * {
     *   "entry1": [ { "value1": "abc" }, { "value2": "123" } ],
     *   "entry2": 0
     *  }
     * </pre>
     * Result (keys of the returned map):
     * <pre>
     * ""
     * "entry1"
     * "entry1[0]"
     * "entry1[0].value1"
     * "entry1[1]"
     * "entry1[1].value2"
     * "entry2"
     * </pre>
     *
     * @param content content to get all paths from
     * @return paths of the given contents
     */
    public static Map<String, JsonNode> getContentByPaths(JsonNode content) {
        return getContentByPaths(content, "");
    }

    public static Map<String, JsonNode> getContentByPaths(JsonNode content, String path) {
        Map<String, JsonNode> contentByPath = new HashMap<>();
        // Every node is recorded, containers included, not only leaves.
        contentByPath.put(path, content);

        if (content.isArray()) {
            for (int i = 0; i < content.size(); i++) {
                String fieldPath = addPathIndex(path, i);
                contentByPath.putAll(getContentByPaths(content.get(i), fieldPath));
            }
        } else if (content.isObject()) {
            Iterator<String> it = content.fieldNames();
            while (it.hasNext()) {
                String fieldName = it.next();
                String fieldPath = joinPath(path, fieldName);
                contentByPath.putAll(getContentByPaths(content.get(fieldName), fieldPath));
            }
        }

        // The HashMap keeps no order. convertToComparablePath gives keys that sort by index.
        return contentByPath;
    }

    /**
     * Gets content entries at paths defined in the definition map.
     *
     * @param defsByPath a map with paths as key and definition nodes as value
     * @param content    content to get the contents from
     * @return contents at the given definition paths
     */
    public static Map<String, JsonNode> getContentsByDefPaths(Map<String, JsonNode> defsByPath, JsonNode content) {
        return getContentsByDefPaths(defsByPath, content, "");
    }

    public static Map<String, JsonNode> getContentsByDefPaths(Map<String, JsonNode> defsByPath, JsonNode content, String path) {
        Map<String, JsonNode> contentByPath = new HashMap<>();
        if (content == null) return contentByPath;

        // Indexes are stripped before the lookup, so for a multiple definition "a.b" the array at
        // "a.b" and each element "a.b[0]", "a.b[1]" all match and all appear in the result. A
        // match does not stop the descent, so matches nested inside it are collected too.
        if (defsByPath.containsKey(DefinitionJsonUtil.convertContentToDefinitionPath(path))) {
            contentByPath.put(path, content);
        }

        if (content.isArray()) {
            for (int i = 0; i < content.size(); i++) {
                String fieldPath = addPathIndex(path, i);
                contentByPath.putAll(getContentsByDefPaths(defsByPath, content.get(i), fieldPath));
            }
        } else if (content.isObject()) {
            Iterator<String> it = content.fieldNames();
            while (it.hasNext()) {
                String fieldName = it.next();
                String fieldPath = joinPath(path, fieldName);
                contentByPath.putAll(getContentsByDefPaths(defsByPath, content.get(fieldName), fieldPath));
            }
        }

        return contentByPath;
    }

    /**
     * Gets a content document by uuid by looking for the uuid in all children elements.
     *
     * @param content IUCLID content JSON to get the child content by uuid from.
     * @param uuid    the uuid of the child content.
     * @return child content element matching the uuid
     */
    public static JsonNode getContentByUuid(JsonNode content, String uuid) {
        // The node itself is checked before its children, so the outermost and first match in
        // field and element order wins. Uuids are compared via asText, so numeric uuid values
        // match their text form.
        if (content.has("uuid") && uuid.equals(content.get("uuid").asText())) return content;
        if (content.isArray()) {
            for (int i = 0; i < content.size(); i++) {
                JsonNode childContent = getContentByUuid(content.get(i), uuid);
                if (childContent != null) return childContent;
            }
        } else if (content.isObject()) {
            Iterator<String> it = content.fieldNames();
            while (it.hasNext()) {
                String fieldName = it.next();
                JsonNode childContent = getContentByUuid(content.get(fieldName), uuid);
                if (childContent != null) return childContent;
            }
        }
        return null;
    }

    /**
     * Gets a path by uuid by looking for the uuid in all children elements.
     *
     * @param content IUCLID content JSON to get the child content by uuid from.
     * @param uuid    the uuid of the child content.
     * @param path    the path of the current content
     * @return path of the child element matching the uuid
     */
    public static String getPathByUuid(JsonNode content, String uuid, String path) {
        // The search order is the same as in getContentByUuid. A match at the top returns the
        // given path unchanged.
        if (content.has("uuid") && uuid.equals(content.get("uuid").asText())) return path;
        if (content.isArray()) {
            for (int i = 0; i < content.size(); i++) {
                String childPath = getPathByUuid(content.get(i), uuid, addPathIndex(path, i));
                if (childPath != null) return childPath;
            }
        } else if (content.isObject()) {
            Iterator<String> it = content.fieldNames();
            while (it.hasNext()) {
                String fieldName = it.next();
                String childPath = getPathByUuid(content.get(fieldName), uuid, joinPath(path, fieldName));
                if (childPath != null) return childPath;
            }
        }
        return null;
    }

    /**
     * Not implemented yet; always returns null.
     *
     * @param typeDefinition the content of the typedefintion entry
     * @return null
     */
    public static List<RequiredAttribute> getRequiredAttributes(JsonNode typeDefinition) {
        return null;
    }

    /**
     * Returns whether the given document definition contains at least one data protection contents parent entry.
     *
     * @param typeDefinition The definition to check.
     * @return true if the given definition contains at least one data protection contents parent entry. Otherwise, false is returned.
     */
    public static boolean hasDataProtectionContents(JsonNode typeDefinition) {
        return hasDataProtectionContents(Collections.singletonList(typeDefinition));
    }

    /**
     * Returns whether the given document definition contains at least one data protection contents parent entry.
     *
     * @param typeDefinitions The definitions to check.
     * @return true if at least one of the given definitions contains a data protection contents parent entry. Otherwise, false is returned.
     */
    public static boolean hasDataProtectionContents(Collection<JsonNode> typeDefinitions) {
        return typeDefinitions.stream().flatMap(typeDef -> getDefinitionsByType(typeDef.get("contents"), IuclidItemType.DataProtection).stream())
                .map(dpDef -> dpDef.get("contents")).anyMatch(dpDefContents -> dpDefContents != null && dpDefContents.isArray());
    }

    /**
     * Checks whether the definition entry is a multiple element.
     *
     * @param defNode The definition node to check.
     * @return True if the single node is multiple.
     */
    public static boolean isMultiple(JsonNode defNode) {
        // asBoolean also accepts a textual "true". A missing or null multiple field means single.
        return defNode != null && defNode.hasNonNull("multiple") && defNode.get("multiple").asBoolean();
    }

    /**
     * Checks whether the definition entry is a container element (Block or data protection).
     *
     * @param defNode The definition node to check.
     * @return True if the single node is a container element.
     */
    public static boolean isContainer(JsonNode defNode) {
        return isType(IuclidItemType.Block, defNode) || isType(IuclidItemType.DataProtection, defNode);
    }

    /**
     * Checks whether the node is of the specified type.
     *
     * @param type    Type of the field that has to be checked.
     * @param defNode The definition node to check.
     * @return True if the single node is of the specified type.
     */
    public static boolean isType(IuclidItemType type, JsonNode defNode) {
        if (defNode == null) return false;
        // defNode must carry a type field, or asText fails on the missing node.
        String defNodeType = defNode.get("type").asText();
        return type.is(defNodeType);
    }

    /**
     * Determines whether the given JsonNode or one of its children is empty.
     *
     * @param entryNode The entry to check.
     * @return True if the entry or one of its children is empty.
     */
    public static boolean isEmptyDeep(JsonNode entryNode) {
        // Returns true as soon as any descendant is null, JSON null or empty text, so an object
        // with a single blank field counts as empty. Empty arrays and objects are empty too.
        if (entryNode == null || entryNode.isNull()) return true;
        if (entryNode.isTextual()) {
            return StringUtils.isEmpty(entryNode.asText());
        } else if (entryNode.isArray()) {
            for (JsonNode childNode : entryNode) {
                if (isEmptyDeep(childNode)) return true;
            }
        } else if (entryNode.isObject()) {
            for (JsonNode childNode : entryNode) {
                if (isEmptyDeep(childNode)) return true;
            }
        }
        return !entryNode.isValueNode() && entryNode.isEmpty();
    }

    /**
     * Determines all definition paths that are multiple and not inventory references.
     *
     * @param docDefContent the IUCLID document definition content
     * @return A set of definition paths that are marked multiple in the given definition content
     */
    public static Set<String> getMultipleDefinitionPaths(JsonNode docDefContent) {
        // A null parent path makes the top-level keys plain names.
        Map<String, JsonNode> definitionsByPath = getDefinitionsByPaths(null, docDefContent.get("contents"));
        // Multiple blocks and multiple leaf fields are both included; only inventory references
        // are left out.
        return definitionsByPath.entrySet().stream().filter(e ->
                        isMultiple(e.getValue()) && !IuclidItemType.InventoryReference.is(e.getValue().get("type").asText()))
                .map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    /**
     * Replaces all text nodes in a JSON node with another text i.e. for changing keys or textual values.
     *
     * @param content the content JSON to purify
     * @param searchText The search text to replace
     * @param replaceText The new text to set instead of the search text
     */
    public static void replaceTextNode(JsonNode content, String searchText, String replaceText) {
        if (content == null || content.isNull()) return;
        if (content.isArray()) {
            ArrayNode arrayNode = (ArrayNode) content;
            for (int i = 0; i < arrayNode.size(); i++) {
                JsonNode childNode = arrayNode.get(i);
                if (childNode == null || childNode.isNull()) continue;
                if (childNode.isTextual()) {
                    arrayNode.set(i, childNode.asText().replace(searchText, replaceText));
                } else {
                    replaceTextNode(childNode, searchText, replaceText);
                }
            }
        } else if (content.isObject()) {
            ObjectNode objectNode = (ObjectNode) content;
            // The field names are copied to a list first because the loop below removes and
            // re-adds every field, which would disturb a live iterator.
            List<String> fieldNames = IteratorUtils.toList(objectNode.fieldNames());
            boolean fieldRename = fieldNames.stream().anyMatch(name -> name.equals(searchText));
            if (fieldRename) {
                ObjectNode orderedObjectNode = objectNode.objectNode();
                for (String fieldName : fieldNames) {
                    if (fieldName.equals(searchText)) {
                        // create renamed copy of the field
                        orderedObjectNode.set(replaceText, objectNode.get(fieldName));
                    } else {
                        // create copy of the field
                        orderedObjectNode.set(fieldName, objectNode.get(fieldName));
                    }
                    // remove field with old name
                    objectNode.remove(fieldName);
                }
                // ObjectNode keeps insertion order, so every field is removed and re-added in its
                // original order. With fields a, x, b and x renamed to y, the result is a, y, b
                // rather than a, b, y.
                objectNode.setAll(orderedObjectNode);
            }
            for (String fieldName : fieldNames) {
                String currentName = fieldName.equals(searchText) ? replaceText : fieldName;
                JsonNode childNode = content.get(currentName);
                if (childNode == null || childNode.isNull()) continue;
                // Inside objects a textual value is replaced only when it equals searchText
                // exactly, while array elements have every occurrence replaced within the string.
                // With searchText "ab" and replaceText "R", the array element "xaby" becomes
                // "xRy", but the field value "xaby" stays as it is.
                if (childNode.isTextual() && searchText.equals(childNode.asText())) {
                    objectNode.set(currentName, objectNode.textNode(childNode.asText().replace(searchText, replaceText)));
                } else {
                    replaceTextNode(childNode, searchText, replaceText);
                }
            }
        }
    }

}
