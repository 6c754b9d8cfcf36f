/*
 * Routes each entry of an import document to one type-specific importer, chosen by the "type" text
 * of the entry's definition. The constructor builds the delegate list once. Both import methods
 * walk that list in order and hand the work to the first delegate whose isImportingType accepts
 * the type. Entries that no delegate claims pass through: nodes come back unchanged, and raw
 * strings are wrapped as text nodes.
 */
package eu.gartario.esub.iuclid.io.importer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import eu.gartario.esub.iuclid.client.entities.phrases.PhraseGroupElem;
import eu.gartario.esub.iuclid.client.entities.phrases.PhraseGroupMapping;
import eu.gartario.esub.iuclid.definition.util.DefinitionJsonUtil;
import eu.gartario.esub.iuclid.io.ImportFilePath;
import eu.gartario.esub.iuclid.io.ImportJob;
import eu.gartario.esub.iuclid.io.resolver.ImportBlockReferenceResolver;
import eu.gartario.esub.iuclid.io.resolver.ImportDocumentReferenceResolver;
import eu.gartario.esub.iuclid.io.resolver.ImportInventoryReferenceResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GeneralTypeImporter extends AbstractTypeImporter {

	/**
	 * Delegates in query order. The first one that claims a type handles it, so a type claimed by
	 * two delegates goes to the one added earlier.
	 */
	private final List<AbstractTypeImporter> importers = new ArrayList<>();

	public GeneralTypeImporter(final ImportJob importJob, final List<PhraseGroupMapping> mappings,
			final Map<String, Set<PhraseGroupElem>> phraseGroups, final String metaDateFormat, final char metaSeparator,
			final Map<String, Object> processingHints, final ImportFilePath iFilePath,
			final ImportDocumentReferenceResolver docRefResolver, final ImportInventoryReferenceResolver invRefResolver,
			final ImportBlockReferenceResolver blockRefResolver) {

		super(importJob);

		// The constructor arguments are split across delegates: the date format goes only to the
		// date importer, the separator to the attachment, document-reference and phrase-based
		// importers, and each resolver to its reference importer.
		importers.add(new BooleanTypeImporter(importJob));
		importers.add(new DateTypeImporter(importJob, metaDateFormat));
		importers.add(new NumericTypeImporter(importJob));
		importers.add(new TextTypeImporter(importJob));

		importers.add(new DefinitionRefTypeImporter(importJob));
		importers.add(new InventoryRefTypeImporter(importJob, invRefResolver));

		importers.add(new AttachmentTypeImporter(importJob, metaSeparator, iFilePath));
		importers.add(new DocumentRefTypeImporter(importJob, metaSeparator, docRefResolver));
		importers.add(new BlockRefTypeImporter(importJob, blockRefResolver));

		importers.add(new PicklistTypeImporter(importJob, mappings, phraseGroups, metaSeparator, processingHints));
		importers.add(new QuantityTypeImporter(importJob, mappings, phraseGroups, metaSeparator, processingHints));
		importers.add(new RangeTypeImporter(importJob, mappings, phraseGroups, metaSeparator, processingHints));
	}

	@Override
	public boolean isImportingType(final String entryType) {
		// True when at least one delegate accepts the type, so this importer claims exactly the
		// union of its delegates' types.
		return importers.stream().anyMatch(v -> v.isImportingType(entryType));
	}

	@Override
	public JsonNode importNode(final ObjectNode parentNode, final ObjectNode entryDef, final String entryName,
			final String entryPath, final JsonNode entryNode) {
		// Entries with no content are written into the parent as JSON null, and no delegate sees
		// them. Only this branch sets parentNode here; the other branches leave parentNode to the
		// chosen delegate or do nothing with it.
		if (DefinitionJsonUtil.isEmptyDeep(entryNode)) {
			final JsonNode nullNode = om.nullNode();
			parentNode.set(entryName, nullNode);
			return nullNode;
		}

		for (final AbstractTypeImporter converter : importers) {
			if (converter.isImportingType(entryDef.get("type").asText())) {
				return converter.importNode(parentNode, entryDef, entryName, entryPath, entryNode);
			}
		}
		// No delegate claims the type, so the node comes back as given and parentNode is not
		// touched.
		return entryNode;
	}

	@Override
	public JsonNode importValue(final ObjectNode parentNode, final ObjectNode entryDef, final String entryName,
			final String entryPath, final String entry) {
		// Uses the same first-match dispatch as importNode, but without the empty-content check.
		for (final AbstractTypeImporter converter : importers) {
			if (converter.isImportingType(entryDef.get("type").asText())) {
				return converter.importValue(parentNode, entryDef, entryName, entryPath, entry);
			}
		}
		// Unclaimed types keep the raw string, wrapped as a JSON text node.
		return parentNode.textNode(entry);
	}

}
