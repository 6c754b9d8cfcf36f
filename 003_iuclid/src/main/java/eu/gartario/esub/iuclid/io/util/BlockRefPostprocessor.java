/*
 * Rewrites block-reference fields of a document or entity so each one holds the UUID that the
 * persisted content gives its target block, not the UUID sent in the update. For each reference in
 * the update it finds the update block whose uuid matches the reference value, takes the block at
 * the same path in the persisted content, and writes that block's uuid into the persisted tree.
 * The patched tree is sent through the client and read back, and every reference in the copy read
 * back must resolve inside it. Both public methods share this path and differ only in whether
 * document coordinates are given.
 */
package eu.gartario.esub.iuclid.io.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import eu.gartario.esub.iuclid.client.IuclidClient;
import eu.gartario.esub.iuclid.client.entities.IuclidEntityType;
import eu.gartario.esub.iuclid.definition.util.DefinitionJsonUtil;
import eu.gartario.esub.iuclid.exceptions.IuclidClientException;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class BlockRefPostprocessor {
  private final JsonNode definition;
  private final IuclidClient client;
  /**
   * Used only to parse the JSON strings the client returns.
   */
  private final ObjectMapper mapper = new ObjectMapper();

  public BlockRefPostprocessor(JsonNode definition, IuclidClient client) {
    this.definition = definition;
    this.client     = client;
  }

  public JsonNode postprocessDocument(
    IuclidEntityType parentEntityType,
    String parentEntityId,
    String docType,
    String docId,
    String docName,
    JsonNode updateContent,
    JsonNode persistedContent
  ) throws IuclidClientException, JsonProcessingException {
    return postprocessByType(parentEntityType, parentEntityId, docType, docId, docName, updateContent, persistedContent);
  }

  public JsonNode postprocessEntity(
    IuclidEntityType entityType,
    String entityId,
    JsonNode updateContent,
    JsonNode persistedContent
  ) throws IuclidClientException, JsonProcessingException {
    return postprocessByType(entityType, entityId, null, null, null, updateContent, persistedContent);
  }


  private JsonNode postprocessByType(
    IuclidEntityType parentEntityType,
    String parentEntityId,
    String docType,
    String docId,
    String docName,
    JsonNode updateContent,
    JsonNode persistedContent
  ) throws IuclidClientException, JsonProcessingException {
    // A null or empty docType sends the work to the entity update and read calls.
    // postprocessEntity always passes null here.
    boolean isEntity = StringUtils.isEmpty(docType);

    JsonNode postprocessedContent = postprocess(this.definition, updateContent, persistedContent);
    // Null means the definition has no block-ref fields or the update holds no reference values.
    // In that case the client is not called and the persisted content is returned unchanged.
    if (postprocessedContent == null) {
      return persistedContent;
    }

    JsonNode postprocessedDoc = null;

    if (isEntity) {
      this.client.updateEntity(parentEntityType, parentEntityId, postprocessedContent);
      // Validation runs on what the client returns after the update, not on the local patched
      // tree.
      postprocessedDoc = this.mapper.readTree(this.client.getEntity(parentEntityType, parentEntityId));
    }
    else {
      this.client.updateEntityDocument(parentEntityType, parentEntityId, docType, docId, docName, postprocessedContent);
      postprocessedDoc = this.mapper.readTree(this.client.getEntityDocument(parentEntityType, parentEntityId, docType, docId));
    }

    // Runs after the update has been sent, so an exception here does not undo the stored change.
    this.validateBlockRefs(this.definition, postprocessedDoc);

    return postprocessedDoc;
  }

  /**
   * Changes persistedContent in place and returns that same instance, or returns null when there
   * is nothing to rewrite.
   */
  private JsonNode postprocess(JsonNode docDef, JsonNode updateContent, JsonNode persistedContent) {
    var blockRefDefPaths = DefinitionJsonUtil.getBlockRefDefinitions(docDef);
    if (blockRefDefPaths.isEmpty()) {
      return null;
    }

    // Maps the content path of each reference field in the update to its node. The values below
    // are that node's text, which is the UUID of the referenced block in the update.
    var blockRefUpdateFields = DefinitionJsonUtil.getContentsByDefPaths(blockRefDefPaths, updateContent);
    var persistedContentByPaths = DefinitionJsonUtil.getContentByPaths(persistedContent);
    var blockRefPathsToUpdateWithUUIDs = new HashMap<String, String>();

    // Extract reference targets from update request and look up the persisted target UUIDs
    var blockRefUpdateUUIDsByPaths = blockRefUpdateFields.entrySet().stream()
      .map(entry -> new AbstractMap.SimpleEntry<String, String>(entry.getKey(), entry.getValue().asText()))
      .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    if (blockRefUpdateUUIDsByPaths.isEmpty()) {
      return null;
    }

    for (String blockRefUpdatePath : blockRefUpdateUUIDsByPaths.keySet()) {
      // Assumes the update and persisted trees share a path layout. For example, a reference
      // holding "a1" whose block sits at path X in the update takes uuid "b7" from the persisted
      // block at X.
      String blockRefTargetPath = DefinitionJsonUtil.getPathByUuid(updateContent, blockRefUpdateUUIDsByPaths.get(blockRefUpdatePath), "");
      JsonNode blockRefPersistedTarget = persistedContentByPaths.get(blockRefTargetPath);
      // If the persisted content has no block at that path, null is stored and later written into
      // the field; it is not skipped.
      String blockRefPersistedTargetUUID = blockRefPersistedTarget != null ? blockRefPersistedTarget.get("uuid").asText() : null;

      blockRefPathsToUpdateWithUUIDs.put(blockRefUpdatePath, blockRefPersistedTargetUUID);
    }

    // update BlockRef references with uuids retrieved from persisted doc

    for (String blockRefPath : blockRefPathsToUpdateWithUUIDs.keySet()) {
      String updatedBlockRefUUID = blockRefPathsToUpdateWithUUIDs.get(blockRefPath);
      // The reference field is located in the persisted tree through the update path. If no parent
      // node exists there, the set below throws NullPointerException.
      String blockRefParentPath = DefinitionJsonUtil.getParentPath(blockRefPath);
      JsonNode blockRefParentNode = persistedContentByPaths.get(blockRefParentPath);

      String fieldName = DefinitionJsonUtil.getLeafName(blockRefPath);

      ((ObjectNode) blockRefParentNode).set(fieldName, new TextNode(updatedBlockRefUUID));
    }

    return persistedContent;
  }

  /**
   * Each reference field must hold a UUID that getContentByUuid finds in the same document. The
   * first field that fails raises an IllegalArgumentException naming its path and UUID.
   */
  private void validateBlockRefs(JsonNode docDef, JsonNode postprocessedDoc) {
    var blockRefDefPaths = DefinitionJsonUtil.getBlockRefDefinitions(docDef);
    var blockRefFields = DefinitionJsonUtil.getContentsByDefPaths(blockRefDefPaths, postprocessedDoc);

    for (String blockRefPath : blockRefFields.keySet()) {
      JsonNode blockRefNode = blockRefFields.get(blockRefPath);

      // A missing node gives a null UUID, which is still passed to the lookup.
      String blockRefUUID = blockRefNode != null ? blockRefNode.asText(): null;
      JsonNode blockRefTarget = DefinitionJsonUtil.getContentByUuid(postprocessedDoc, blockRefUUID);

      if (blockRefTarget == null) {
        throw new IllegalArgumentException(
          "BlockRef at path <" + blockRefPath + "> could not identify the target block with UUID <" + blockRefUUID + ">"
        );
      }
    }

  }
}
