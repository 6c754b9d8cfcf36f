/*
 * Deletes every occurrence of a field name from a Jackson tree, walking objects and the objects
 * inside arrays. Each node carries a dotted path of field names, null at the root, and a node
 * whose path is in ignorePaths keeps the field while its children are still visited.
 */
package eu.gartario.esub.iuclid.client.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ParseUtil {

    public static void removeFieldsByName(JsonNode node, String fieldName) {
        removeFieldsByName(node, fieldName, new HashSet<>());
    }

    /**
     * ignorePaths must allow contains(null), because the root's path is null; a set built by
     * Set.of throws there.
     */
    public static void removeFieldsByName(JsonNode node, String fieldName, Set<String> ignorePaths) {
        removeFieldsByNameInPath(null, node, fieldName, ignorePaths);
    }

    private static void removeFieldsByNameInPath(String path, JsonNode node, String fieldName, Set<String> ignorePaths) {
        if (! ignorePaths.contains(path))
            if (node.has(fieldName)) {
                ((ObjectNode) node).remove(fieldName);
            }
        // The field is removed before this iterator is created, so the walk never meets a changed
        // map.
        Iterator<Map.Entry<String, JsonNode>> fieldIter = node.fields();
        while (fieldIter.hasNext()) {
            Map.Entry<String, JsonNode> childEntry = fieldIter.next();
            if (childEntry.getValue().isArray()) {
                Iterator<JsonNode> childNodeIter = ((ArrayNode) childEntry.getValue()).elements();
                while (childNodeIter.hasNext()) {
                    // Array elements take the array's path without an index, so one ignore entry
                    // covers all of its elements.
                    removeFieldsByNameInPath(path == null ? childEntry.getKey() : path + "." + childEntry.getKey(), childNodeIter.next(), fieldName, ignorePaths);
                }
            } else {
                removeFieldsByNameInPath(path == null ? childEntry.getKey() : path + "." + childEntry.getKey(), childEntry.getValue(), fieldName, ignorePaths);
            }
        }
    }

}
