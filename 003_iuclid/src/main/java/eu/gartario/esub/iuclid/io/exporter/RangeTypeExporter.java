/*
 * Renders a range entry as text for export by joining the lower qualifier, lower value, upper
 * qualifier and upper value with single spaces, skipping any part that is absent. Units are handed
 * to a picklist exporter built from the same phrase map, so a unit comes out as phrase text.
 */
package eu.gartario.esub.iuclid.io.exporter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import eu.gartario.esub.iuclid.client.entities.IuclidItemType;
import eu.gartario.esub.iuclid.client.entities.phrases.PhraseGroupElem;

import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

public class RangeTypeExporter extends AbstractTypeExporter{

  private final PicklistTypeExporter plExporter;

  public RangeTypeExporter(Map<String, Set<PhraseGroupElem>> phrases) {
    this.plExporter = new PicklistTypeExporter(phrases);
  }

  @Override
  public boolean isExportingType(String entryType){
    return IuclidItemType.Range.is(entryType);
  }

  @Override
  public JsonNode exportNode(ObjectNode entryDef, JsonNode entryNode) {
    // The flag is read as text, so anything other than "true" (in any case) counts as not
    // half-bounded.
    boolean halfBounded = entryDef.hasNonNull("halfBounded") && Boolean.parseBoolean(entryDef.get("halfBounded").asText());

    StringJoiner val = new StringJoiner(" ");
    if (entryNode.hasNonNull("lowerQualifier")) {
      val.add(entryNode.get("lowerQualifier").asText());
    }
    if (entryNode.hasNonNull("lowerValue")) {
      // Bounds get an "l"/"u" prefix unless half-bounded; e.g. ">=", 2, "<", 5 gives ">= l2.0 <
      // u5.0", or ">= 2.0 < 5.0" when half-bounded, since asDouble turns 2 into 2.0.
      val.add((halfBounded ? "" : "l") + entryNode.get("lowerValue").asDouble());
    }
    if (entryNode.hasNonNull("upperQualifier")) {
      val.add(entryNode.get("upperQualifier").asText());
    }
    if (entryNode.hasNonNull("upperValue")) {
      val.add((halfBounded ? "" : "u") + entryNode.get("upperValue").asDouble());
    }

    ObjectNode rNode = om.createObjectNode();
    rNode.set("value", rNode.textNode(val.toString()));
    if (entryNode.hasNonNull("unit")) {
      rNode.set("unit",plExporter.exportNode(entryDef, entryNode.get("unit")));
    }

    // Only definitions with a unit phrase group get the object holding value and unit; otherwise
    // just the value text node is returned and the unit set above is not part of the result.
    return entryDef.hasNonNull("unitPhrasegroup") ? rNode :rNode.get("value");
  }

  @Override
  public String exportValue(ObjectNode entryDef, JsonNode entryNode) {
    boolean halfBounded = entryDef.hasNonNull("halfBounded") && Boolean.parseBoolean(entryDef.get("halfBounded").asText());

    StringJoiner val = new StringJoiner(" ");
    if (entryNode.hasNonNull("lowerQualifier")) {
      val.add(entryNode.get("lowerQualifier").asText());
    }
    if (entryNode.hasNonNull("lowerValue")) {
      val.add((halfBounded ? "" : "l") + entryNode.get("lowerValue").asDouble());
    }
    if (entryNode.hasNonNull("upperQualifier")) {
      val.add(entryNode.get("upperQualifier").asText());
    }
    if (entryNode.hasNonNull("upperValue")) {
      val.add((halfBounded ? "" : "u") + entryNode.get("upperValue").asDouble());
    }

    // Unlike exportNode, the unit is appended to the same string, e.g. ">= 2.0 < 5.0 mg/L" when
    // the picklist exporter yields "mg/L".
    JsonNode unit = entryNode.get("unit");
    if (unit != null && !unit.isNull()) {
      val.add(plExporter.exportValue(entryDef, entryNode.get("unit")));
    }
    return val.toString();

  }

}
