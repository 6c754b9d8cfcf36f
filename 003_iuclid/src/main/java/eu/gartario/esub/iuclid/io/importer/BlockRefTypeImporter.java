/*
 * Imports block reference fields without resolving them. The entry is left as given, and its
 * location is registered with the block reference resolver together with the reference types the
 * definition allows.
 */
package eu.gartario.esub.iuclid.io.importer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import eu.gartario.esub.iuclid.client.entities.IuclidItemType;
import eu.gartario.esub.iuclid.io.ImportJob;
import eu.gartario.esub.iuclid.io.resolver.BlockFieldSelector;
import eu.gartario.esub.iuclid.io.resolver.ImportBlockReferenceResolver;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

public class BlockRefTypeImporter extends AbstractTypeImporter{

  private final ImportBlockReferenceResolver blockRefResolver;

  public BlockRefTypeImporter(ImportJob importJob, ImportBlockReferenceResolver blockRefResolver) {
    super(importJob);
    this.blockRefResolver = blockRefResolver;
  }


  @Override
  public boolean isImportingType(String entryType) {
    return IuclidItemType.BlockReference.is(entryType);
  }

  @Override
  public JsonNode importNode(ObjectNode parentNode, ObjectNode entryDef, String entryName, String entryPath, JsonNode entryNode) {
    List<String> referenceTypes = new ArrayList<>();
    // Every entry of the definition's referenceTypes array becomes an allowed type.
    entryDef.get("referenceTypes").elements().forEachRemaining(rt -> referenceTypes.add(rt.asText()));

    // The selector keeps the path, the parent node and the field name so the field can be located
    // later; registrations are keyed by entryPath.
    blockRefResolver.addRef(entryPath, new AbstractMap.SimpleEntry<>(new BlockFieldSelector(entryPath, parentNode, entryName), referenceTypes));

    return entryNode;
  }

  @Override
  public JsonNode importValue(ObjectNode parentNode, ObjectNode entryDef, String entryName, String entryPath, String entry) {
    // The raw cell text goes in as a text node and is stored in the parent unchanged.
    JsonNode blockRefNode = importNode(parentNode, entryDef, entryName,  entryPath, TextNode.valueOf(entry));
    parentNode.set(entryName, blockRefNode);

    return blockRefNode;
  }

}
