/*
 * Exports text entries as they are: the node form is the input node itself and the value form is
 * its text.
 */
package eu.gartario.esub.iuclid.io.exporter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import eu.gartario.esub.iuclid.client.entities.IuclidItemType;

public class TextTypeExporter extends AbstractTypeExporter{

  @Override
  public boolean isExportingType(String entryType) {
    return IuclidItemType.Text.is(entryType);
  }

  @Override
  public JsonNode exportNode(ObjectNode entryDef, JsonNode entryNode) {
    // The input node is returned itself, so the result and the source share one node.
    return entryNode;
  }

  @Override
  public String exportValue(ObjectNode entryDef, JsonNode entryNode) {
    return entryNode.asText();
  }

}
