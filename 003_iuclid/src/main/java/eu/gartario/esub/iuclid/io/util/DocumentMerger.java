/*
 * Merges a partial document into a deep copy of an existing one, guided by the type definition's
 * "contents" tree, and leaves existingDoc unchanged. The merge document is flattened to content
 * paths. Non-indexed container paths set to JSON null are deleted first. Then each non-indexed
 * field that has a definition and is not a container is written, or removed when its value is
 * null. Any path whose definition is a repeatable container rejects the whole merge before any
 * change is made.
 */
package eu.gartario.esub.iuclid.io.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import eu.gartario.esub.iuclid.definition.util.DefinitionJsonUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class DocumentMerger {
  private final static ObjectMapper om = new ObjectMapper();

  public static JsonNode merge(JsonNode typeDefinition, JsonNode existingDoc, JsonNode mergeDoc) {
    JsonNode mergedDoc = existingDoc.deepCopy();

    var defsByPaths = DefinitionJsonUtil.getDefinitionsByPaths(null, typeDefinition.get("contents"));
    var contentByPaths = DefinitionJsonUtil.getContentByPaths(mergeDoc);
    var contentPaths = contentByPaths.keySet();
    // Checks every path in the merge document, including indexed ones, against its definition.
    var containsMultipleBlocks = contentPaths.stream()
      .map(DefinitionJsonUtil::convertContentToDefinitionPath)
      .map(defsByPaths::get)
      .filter(DefinitionJsonUtil::isContainer)
      .anyMatch(DefinitionJsonUtil::isMultiple);

    if (containsMultipleBlocks) {
      throw new IllegalArgumentException("Merging fields within repeatable / tabular blocks is currently not supported");
    }

    // delete blocks that are set to NullNode
    var blockDeleteContentPaths = contentPaths.stream()
      .filter(p -> !StringUtils.isEmpty(p)
        && defsByPaths.containsKey(DefinitionJsonUtil.convertContentToDefinitionPath(p))
        && DefinitionJsonUtil.isContainer(defsByPaths.get(DefinitionJsonUtil.convertContentToDefinitionPath(p)))
        && !DefinitionJsonUtil.isIndexedPath(p)
        && contentByPaths.containsKey(p)
        && contentByPaths.get(p).isNull()
      )
      .toList();

    // Deletions run before the field merge. A field placed under a deleted block in the same
    // request therefore recreates that block, holding only the merged fields.
    for (String blockDeletePath : blockDeleteContentPaths) {
      deleteByPath(mergedDoc, blockDeletePath);
    }

    // merge fields
    var fieldContentPaths = contentPaths.stream()
      .filter(p -> !StringUtils.isEmpty(p)
        && defsByPaths.containsKey(DefinitionJsonUtil.convertContentToDefinitionPath(p))
        && !DefinitionJsonUtil.isContainer(defsByPaths.get(DefinitionJsonUtil.convertContentToDefinitionPath(p)))
        && !DefinitionJsonUtil.isIndexedPath(p)
      )
      .toList();
    // The root path, paths without a definition, and indexed paths are skipped without error.
    for (String fieldPath : fieldContentPaths) {
      mergeField(mergedDoc, fieldPath, contentByPaths.get(fieldPath));
    }

    return mergedDoc;
  }

  /**
   * Walks the dot-separated path and removes the last key. It stops at the first missing segment,
   * so "a.b.c" removes nothing when "b" is absent.
   */
  private static void deleteByPath(JsonNode mergedDoc, String deletePath) {
    String[] deletePathParts = StringUtils.split(deletePath, ".");
    JsonNode currentNode = mergedDoc;

    for (int i = 0; i < deletePathParts.length && currentNode.has(deletePathParts[i]); i++) {
      if (i == deletePathParts.length - 1) {
        ((ObjectNode) currentNode).remove(deletePathParts[i]);
      }
      else {
        currentNode = currentNode.get(deletePathParts[i]);
      }
    }
  }

  /**
   * A JSON null removes the field. Any other value replaces it and creates missing parent objects
   * along the way, so "a.b" with value 5 merged into {} gives {"a":{"b":5}}.
   */
  private static void mergeField(JsonNode mergedDoc, String fieldPath, JsonNode fieldContent) {
    boolean deleteField = fieldContent.isNull();

    String[] fieldPathParts = StringUtils.split(fieldPath, ".");
    JsonNode currentNode = mergedDoc;
    int fieldIdx = fieldPathParts.length - 1;

    for (int i = 0; i < fieldIdx; i++) {
      String fieldPathPart = fieldPathParts[i];
      if (!currentNode.has(fieldPathPart)) {
        if (deleteField) {
          // nothing to delete below a missing parent
          return;
        }
        ((ObjectNode) currentNode).set(fieldPathPart, om.createObjectNode());
      }
      currentNode = currentNode.get(fieldPathPart);
    }

    if (deleteField) {
      ((ObjectNode) currentNode).remove(fieldPathParts[fieldIdx]);
    }
    else {
      ((ObjectNode) currentNode).set(fieldPathParts[fieldIdx], fieldContent);
    }

  }

}
