/*
 * Handles DefinitionReference items by passing their values straight through: importNode returns
 * the given node without checking, converting or reporting anything.
 */
package eu.gartario.esub.iuclid.io.importer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import eu.gartario.esub.iuclid.client.entities.IuclidItemType;
import eu.gartario.esub.iuclid.io.ImportJob;

public class DefinitionRefTypeImporter extends AbstractTypeImporter {

    public DefinitionRefTypeImporter(ImportJob importJob) {
        super(importJob);
    }

    @Override
    public boolean isImportingType(String entryType) {
        return IuclidItemType.DefinitionReference.is(entryType);
    }


    @Override
    public JsonNode importNode(ObjectNode parentNode, ObjectNode entryDef, String entryName, String entryPath, JsonNode entryNode) {
        return entryNode;
    }
}
