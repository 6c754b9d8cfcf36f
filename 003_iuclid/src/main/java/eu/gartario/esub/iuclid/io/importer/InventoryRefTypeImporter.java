/*
 * Imports inventory-reference entries. The value is wrapped as a one-element JSON array of text,
 * and that array is registered with the shared inventory resolver for the current job.
 */
package eu.gartario.esub.iuclid.io.importer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import eu.gartario.esub.iuclid.client.entities.IuclidItemType;
import eu.gartario.esub.iuclid.io.ImportJob;
import eu.gartario.esub.iuclid.io.resolver.ImportInventoryReferenceResolver;

public class InventoryRefTypeImporter extends AbstractTypeImporter {

	private final ImportInventoryReferenceResolver invRefResolver;

	public InventoryRefTypeImporter(final ImportJob importJob, final ImportInventoryReferenceResolver invRefResolver) {
		super(importJob);
		this.invRefResolver = invRefResolver;
	}

	@Override
	public boolean isImportingType(final String entryType) {
		return IuclidItemType.InventoryReference.is(entryType);
	}

	@Override
	public JsonNode importNode(final ObjectNode parentNode, final ObjectNode entryDef, final String entryName,
			final String entryPath, final JsonNode entryNode) {

		final ArrayNode invRefNode = entryDef.arrayNode();
		// Non-text values are converted through asText, so a number 42 becomes the string "42" in
		// the array.
		invRefNode.add(entryNode.isTextual() ? entryNode : TextNode.valueOf(entryNode.asText()));
		// The resolver holds the same array instance that is returned. The returned node is not
		// written into parentNode here.
		invRefResolver.add(importJob, invRefNode);

		return invRefNode;
	}
}
