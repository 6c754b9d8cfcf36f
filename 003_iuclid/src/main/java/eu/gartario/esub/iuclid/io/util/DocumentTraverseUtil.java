/*
 * Resolves dot-split definition paths against JSON documents, either to one node or to every node
 * the path reaches through arrays. getByDefinitionPath follows only the first element of each
 * array on the way. getNodesByPath visits all elements and pairs each hit with the object that
 * holds it. The attachment methods run getNodesByPath once per attachment definition, wrap the
 * pairs in AttachmentsByDefinition objects, and can flatten their ids into one set.
 */
package eu.gartario.esub.iuclid.io.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import eu.gartario.esub.iuclid.io.AttachmentsByDefinition;
import eu.gartario.esub.iuclid.io.NodePair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class DocumentTraverseUtil {

    /**
     * Returns null for an empty path, a missing field, or an empty array on the way. For ["a","b"]
     * on {"a":[{"b":1},{"b":2}]} it returns 1, because only the first array element is followed.
     */
    public static JsonNode getByDefinitionPath(JsonNode parent, String[] pathElems) {
        if (pathElems == null || pathElems.length <= 0) {
            return null;
        }

        String name = pathElems[0];
        String[] childPathElems = Arrays.copyOfRange(pathElems, 1, pathElems.length);

        if (!parent.has(name)) {
            return null;
        }

        JsonNode field = parent.get(name);

        // The value of the last segment is returned as is, even when it is an array.
        if (pathElems.length == 1) {
            return field;
        }

        if (field.isArray()) {
            Iterator<JsonNode> fieldIterator = ((ArrayNode) field).elements();
            if (fieldIterator.hasNext()) {
                JsonNode childField = fieldIterator.next();
                return getByDefinitionPath(childField, childPathElems);
            }
            else {
                return null;
            }
        }
        else {
            return getByDefinitionPath(field, childPathElems);
        }
    }

    /**
     * Never returns null; a missing segment gives an empty list. When the last segment is an
     * array, each element becomes its own pair. For ["a","b"] on {"a":[{"b":1},{"b":[2,3]}]} the
     * pairs are (first element, 1), (second element, 2) and (second element, 3).
     */
    public static List<NodePair> getNodesByPath(JsonNode parent, String[] pathElems) {
        List<NodePair> nodes = new ArrayList<NodePair>();

        if (pathElems == null || pathElems.length <= 0) {
            return nodes;
        }
        String name = pathElems[0];
        String[] childPathElems = Arrays.copyOfRange(pathElems, 1, pathElems.length);

        if (!parent.has(name)) {
            return nodes;
        }

        JsonNode field = parent.get(name);

        if (field.isArray()) {
            Iterator<JsonNode> fieldIterator = ((ArrayNode) field).elements();

            while (fieldIterator.hasNext()) {
                JsonNode childField = fieldIterator.next();

                if (pathElems.length == 1) {
                    // parent.has(name) was true, so parent is an object node and the cast holds
                    // for standard Jackson nodes.
                    nodes.add(new NodePair((ObjectNode) parent, childField));
                }
                else {
                    nodes.addAll(getNodesByPath(childField, childPathElems));
                }
            }
        }
        else {
            if (pathElems.length == 1) {
                nodes.add(new NodePair((ObjectNode) parent, field));
            }
            else {
                nodes.addAll(getNodesByPath(field, childPathElems));
            }
        }

        return nodes;
    }

    public static List<AttachmentsByDefinition> getAttachmentsByDefinitions(Map<String, JsonNode> attachmentDefinitions, JsonNode document) {
        List<AttachmentsByDefinition> attachmentsByDefinitions = new ArrayList<>();

        // Adds one entry per definition, even when no nodes match it.
        for (String attachmentDefinitionPath : attachmentDefinitions.keySet()) {
            JsonNode attachmentDefinition = attachmentDefinitions.get(attachmentDefinitionPath);
            AttachmentsByDefinition attByDef = new AttachmentsByDefinition(attachmentDefinition);

            // Definition keys are split on dots, so they must be dot-separated field names with no
            // index parts.
            List<NodePair> attachmentNodes = getNodesByPath(document, attachmentDefinitionPath.split("\\."));
            for (NodePair attachmentNode : attachmentNodes) {
                attByDef.addNode(attachmentNode);
            }

            attachmentsByDefinitions.add(attByDef);
        }

        return attachmentsByDefinitions;
    }

    /**
     * Ids that occur under several definitions collapse into one entry of the set.
     */
    public static Set<String> getAttachmentsIdsByDefinitions(Map<String, JsonNode> attachmentDefinitions, JsonNode document) {
        return getAttachmentsByDefinitions(attachmentDefinitions, document).stream()
            .flatMap(ai -> ai.getAllAttachmentIds().stream())
            .collect(Collectors.toSet());
    }

}
