/*
 * Points at one named field inside a parent JSON object, together with the path it was found at,
 * so a caller can read the field now and replace it later directly on the shared parent node.
 */
package eu.gartario.esub.iuclid.io.resolver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class BlockFieldSelector {
  private final String path;
  private final ObjectNode parentBlock;
  private final String fieldName;

  public BlockFieldSelector(String path, ObjectNode parentBlock, String fieldName) {
    this.path = path;
    this.parentBlock = parentBlock;
    this.fieldName = fieldName;
  }

  public JsonNode getFieldNode() {
    return parentBlock.get(fieldName);
  }

  /**
   * Replaces the field on the parent object itself, so the change shows in the whole tree that the
   * parent belongs to.
   */
  public void updateField(JsonNode fieldNode) {
    parentBlock.set(fieldName, fieldNode);
  }

  public String getPath() {
    return path;
  }

  public ObjectNode getParentBlock() {
    return parentBlock;
  }

  public String getFieldName() {
    return fieldName;
  }
}
