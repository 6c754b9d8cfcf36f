/*
 * Links block reference fields in imported content to the blocks they point at. Callers first
 * register, per type identifier, the definition paths that references may target (addType), then
 * the candidate blocks with their definitions (addBlock) and the reference fields found (addRef).
 * resolve matches each reference value against the candidates by uuid, by exact selectBy value or
 * by search terms, keeps only the best match class, and then writes the matched block's uuid into
 * the field or records a violation on the import job. Type data lasts until clearTypes, content
 * until clearContent.
 */
package eu.gartario.esub.iuclid.io.resolver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import eu.gartario.esub.iuclid.client.IuclidClient;
import eu.gartario.esub.iuclid.client.entities.DocumentEnvelope;
import eu.gartario.esub.iuclid.client.entities.IuclidItemType;
import eu.gartario.esub.iuclid.client.entities.phrases.PhraseGroupElem;
import eu.gartario.esub.iuclid.definition.IuclidTypeIdentifier;
import eu.gartario.esub.iuclid.definition.util.DefinitionJsonUtil;
import eu.gartario.esub.iuclid.ext.DocumentViolation;
import eu.gartario.esub.iuclid.ext.DocumentViolationCode;
import eu.gartario.esub.iuclid.io.ImportJob;
import eu.gartario.esub.iuclid.io.util.DocumentSearchUtil;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class ImportBlockReferenceResolver {
  private final Map<IuclidTypeIdentifier, JsonNode> typeDefinitions;
  private final Map<String, Set<PhraseGroupElem>> phraseGroups;
  private final Map<String, Set<String>> blockRefsByTypeId = new HashMap<>(); // keys are type identifiers and values are block reference target paths
  /**
   * Keyed by block definition path; each entry pairs the block's definition with the block node,
   * in a list because several blocks share a path.
   */
  private final Map<String, List<AbstractMap.SimpleEntry<JsonNode, JsonNode>>> blocksByPath = new HashMap<>();
  /**
   * Keyed by the reference field's content path; each entry pairs the field selector with the
   * block definition paths the reference may target.
   */
  private final Map<String, List<AbstractMap.SimpleEntry<BlockFieldSelector, List<String>>>> blockRefNodesByPath = new HashMap<>();

  private final IuclidClient client;
  private final ObjectMapper om = new ObjectMapper();

  public ImportBlockReferenceResolver(IuclidClient client, Map<IuclidTypeIdentifier, JsonNode> typeDefinitions,
                                      Map<String, Set<PhraseGroupElem>> phraseGroups) {
    this.client = client;
    this.typeDefinitions = typeDefinitions;
    this.phraseGroups = phraseGroups;
  }

  public void clearTypes() {
    blockRefsByTypeId.clear();
  }

  /**
   * resolve walks every registered reference, so content must be cleared between jobs or earlier
   * references are resolved again against the current job.
   */
  public void clearContent() {
    blocksByPath.clear();
    blockRefNodesByPath.clear();
  }

  /**
   * Replaces any set registered earlier for the same identifier.
   */
  public void addType(String typeIdentifier, Set<String> blockRefTypes) {
    this.blockRefsByTypeId.put(typeIdentifier, blockRefTypes);
  }

  public Set<String> getByType(String typeIdentifier) {
    // Returns null for an identifier that was never added.
    return blockRefsByTypeId.get(typeIdentifier);
  }

  public void addBlock(String blockPath, JsonNode blockDefinition, JsonNode block) {
    if (!blocksByPath.containsKey(blockPath)) {
      blocksByPath.put(blockPath, new ArrayList<>());
    }
    // Blocks are appended; the same node added twice later collapses in the matched set, since
    // ObjectNode equality compares content.
    blocksByPath.get(blockPath).add(new AbstractMap.SimpleEntry<>(blockDefinition, block));
  }

  public void addRef(String headerEntry, AbstractMap.SimpleEntry<BlockFieldSelector, List<String>> nodeWithType) {
    if (!blockRefNodesByPath.containsKey(headerEntry)) {
      blockRefNodesByPath.put(headerEntry, new ArrayList<>());
    }
    blockRefNodesByPath.get(headerEntry).add(nodeWithType);
  }

  public void resolve(ImportJob importJob) {
    resolve(importJob, false);
  }

  /**
   * With partialImport, blocks already stored on the existing document are loaded as candidates
   * first; then each reference is matched and either rewritten to a uuid or reported.
   */
  public void resolve(ImportJob importJob, boolean partialImport) {
    JsonNode typeDef = typeDefinitions.get(new IuclidTypeIdentifier(importJob.getEntityType()));

    // Only applies when the job already has an id to fetch the stored document by.
    if (partialImport && importJob.getIuclidId() != null) {
      // if we have a partial import we need to search for existing blocks on the document
      // and add their block references to the internal structure
      try {
        DocumentEnvelope docEnv = client.getByUuid(importJob.getIuclidId());
        JsonNode docContent = om.readTree(docEnv.getBody());
        // Any failure in this block, including a type that was never added (null set), is
        // swallowed, so the import goes on without the existing blocks.
        Set<String> blockRefTargetsInType = blockRefsByTypeId.get(importJob.getEntityType());
        Map<String, JsonNode> targetBlockRefDefsByPaths = blockRefTargetsInType.stream()
            .collect(Collectors.toMap(p -> p, p -> DefinitionJsonUtil.getEntryDefinition(typeDef, p)));
        Map<String, JsonNode> existingBlocksByPath = DefinitionJsonUtil
            .getContentsByDefPaths(targetBlockRefDefsByPaths, docContent);

        for (String existingBlockPath : existingBlocksByPath.keySet()) {
          // Only single blocks are added; array contents found at a path are skipped.
          if (!existingBlocksByPath.get(existingBlockPath).isArray()) {
            // Stored under the definition path, the same key that reference target lists use.
            String existingBlockDefPath = DefinitionJsonUtil.convertContentToDefinitionPath(existingBlockPath);
            addBlock(existingBlockDefPath, targetBlockRefDefsByPaths.get(existingBlockDefPath),
                existingBlocksByPath.get(existingBlockPath));
          }
        }
      } catch (Exception e) {
        // ignore
      }
    }


    for (String blockRefPath : blockRefNodesByPath.keySet()) {
      // References are registered by content path but defined by definition path, so the path is
      // converted before the definition lookup.
      String blockRefDefPath = DefinitionJsonUtil.convertContentToDefinitionPath(blockRefPath);
      JsonNode blockRefDef = DefinitionJsonUtil.getEntryDefinition(typeDef, blockRefDefPath);

      for (AbstractMap.SimpleEntry<BlockFieldSelector, List<String>> blockRefEntry : blockRefNodesByPath.get(blockRefPath)) {
        BlockFieldSelector blockRefSelector = blockRefEntry.getKey();

        // the block reference specify a unique identifier for the matching block,
        // this identifier is searched for an exact match or terms match
        String blockRefVal = blockRefSelector.getFieldNode().asText();
        // block refs can hold many types => search the name of each possible type
        Map<BlockRefMatchType, Set<JsonNode>> matchedBlocksByMatchType = blockRefEntry.getValue().stream()
            .filter(blocksByPath::containsKey)
            .flatMap(refType -> blocksByPath.get(refType).stream())
            // for each block search a match and map it with its lowest match type
            .map(blockWDef -> new AbstractMap.SimpleEntry<>(blockRefMatches(blockRefDef, blockWDef.getKey(),
                blockWDef.getValue(), blockRefVal), blockWDef.getValue()))
            .filter(blockByMatchType -> !BlockRefMatchType.NONE.equals(blockByMatchType.getKey()))
            // group by match type (UUID,EXACT,TERMS)
            .collect(Collectors.groupingBy(AbstractMap.SimpleEntry::getKey,
                Collectors.mapping(AbstractMap.SimpleEntry::getValue, Collectors.toSet())));

        // favor matches by (UUID > EXACT > TERMS)
        Set<JsonNode> matchedBlocks = Arrays
            .stream(new BlockRefMatchType[] { BlockRefMatchType.UUID, BlockRefMatchType.EXACT, BlockRefMatchType.TERMS })
            .filter(matchedBlocksByMatchType::containsKey).map(matchedBlocksByMatchType::get).findFirst()
            .orElse(new HashSet<>());

        // add the block reference field to the extensions
        importJob.getExtension().getDetails().put(IuclidItemType.BlockReference, blockRefSelector.getPath(),
            om.valueToTree(blockRefVal));

        // Zero matches give BLOCKREF_NO_RESULTS, two or more give BLOCKREF_MULTIPLE_RESULTS; in
        // both cases the field keeps its original text.
        if (matchedBlocks.size() != 1) {
          // multiple blocks matching the reference, or no block were matching the reference => add a violation
          DocumentViolationCode violationCode = matchedBlocks.isEmpty()
              ? DocumentViolationCode.BLOCKREF_NO_RESULTS
              : DocumentViolationCode.BLOCKREF_MULTIPLE_RESULTS;
          importJob.addViolation(blockRefSelector.getPath(), new DocumentViolation(violationCode, blockRefVal));
        } else {
          ObjectNode matchedBlock = (ObjectNode) matchedBlocks.iterator().next();
          // set non existing UUID on the block
          if (!matchedBlock.hasNonNull("uuid")) {
            matchedBlock.set("uuid", matchedBlock.textNode(UUID.randomUUID().toString()));
          }

          // update the blockreference content node with the newly obtained uuid
          blockRefSelector.updateField(matchedBlock.textNode(matchedBlock.get("uuid").asText()));
        }
      }
    }
  }

  /**
   * The uuid check comes first; otherwise the referenced block's selectBy value (named by the
   * reference definition's iip.selectBy leaf) is compared whole, then by whitespace-split terms,
   * e.g. "acute oral" gives the terms ["acute", "oral"].
   */
  public BlockRefMatchType blockRefMatches(JsonNode refDefinition, JsonNode definition, JsonNode block, String blockRefVal) {
    if (block.hasNonNull("uuid") && block.get("uuid").asText().equals(blockRefVal)) {
      return BlockRefMatchType.UUID;
    }
    String selectByFieldPath = refDefinition.get("iip").get("selectBy").asText();
    Optional<String> selectByFieldValue = extractReferencableBlockValue(DefinitionJsonUtil.getLeafName(selectByFieldPath), definition, block);
    if (!selectByFieldValue.isPresent()) {
      return BlockRefMatchType.NONE;
    } else if (selectByFieldValue.get().equals(blockRefVal)) {
      return BlockRefMatchType.EXACT;
    } else {
      return DocumentSearchUtil.matchesSearchTerms(selectByFieldValue.get(), blockRefVal.split("\\s+")) ? BlockRefMatchType.TERMS : BlockRefMatchType.NONE;
    }
  }

  /**
   * @param selectByFieldName the name of the field where we want to extract the possible block reference
   * @param definition        the definition of the block containing reference fields
   * @param block             the block containing reference fields
   * @return the value of the field on which the block is selected (<i>selectBy</i> definition entry)
   */
  public Optional<String> extractReferencableBlockValue(String selectByFieldName, JsonNode definition, JsonNode block) {
    // A missing block or an absent or null selectBy field yields empty, which blockRefMatches
    // reports as NONE.
    if (block == null) {
      return Optional.empty();
    } else if (!block.hasNonNull(selectByFieldName)) {
      return Optional.empty();
    }

    JsonNode selectByField = block.get(selectByFieldName);
    ArrayNode blockDefContents = (ArrayNode) definition.get("contents");
    JsonNode selectByFieldDef = null;
    // The first entry in the definition's contents with the same name is used.
    for (JsonNode blockFieldDef : blockDefContents) {
      if (blockFieldDef.get("name").asText().equals(selectByFieldName)) {
        selectByFieldDef = blockFieldDef;
        break;
      }
    }

    if (selectByFieldDef == null) {
      // Not caught in resolve's matching loop, so it aborts the whole resolve call.
      throw new IllegalArgumentException(
          "Referenced 'selectBy' field '" + selectByFieldName + "' is not present");
    }
    String firstFieldType = selectByFieldDef.get("type").asText();

    String selectByFieldValue = selectByField.asText();

    // For picklists the free-text "other" value takes precedence; otherwise the code is looked up
    // in the field's phrase group, and its full string is used for matching.
    if (IuclidItemType.Picklist.is(firstFieldType)) {
      if (selectByField.hasNonNull("other")) {
        selectByFieldValue = selectByField.get("other").asText();
      } else {
        if (!selectByField.hasNonNull("code")) {
          // A picklist with neither other text nor code cannot be matched and yields empty.
          return Optional.empty();
        }
        String pgCode = selectByFieldDef.get("phrasegroup").asText();
        Set<PhraseGroupElem> phrases = phraseGroups.get(pgCode);
        String code = selectByField.get("code").asText();
        Optional<PhraseGroupElem> phrase = phrases.stream().filter(p -> p.getPhrase().getCode().equals(code))
            .findFirst();
        if (!phrase.isPresent()) {
          // A code not found in the phrase group yields empty rather than matching on the raw
          // code.
          return Optional.empty();
        }
        selectByFieldValue = phrase.get().getFullString();
      }
    }
    // Non-picklist fields are compared by their plain text value.
    return Optional.of(selectByFieldValue);
  }

  /**
   * resolve ranks matches by an explicit UUID, EXACT, TERMS order; NONE marks a block that is not
   * a candidate.
   */
  public enum BlockRefMatchType {
    UUID, EXACT, TERMS, NONE;
  }
}
