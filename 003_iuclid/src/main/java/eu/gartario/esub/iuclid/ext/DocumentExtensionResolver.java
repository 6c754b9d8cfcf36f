/*
 * Walks a document's JSON content alongside its type definition and, for each content path that
 * has a definition entry, checks or resolves the value by its definition type. Picklist codes, and
 * the units of Quantity and Range values, are checked against phrasegroups. Document references,
 * inventory queries and attachments are looked up through the IUCLID client and stored in a
 * DocumentExtension's details, and lookup failures become violations keyed by the content path.
 * Each resolveExtension call replaces the working extension and definition map, but the UUID and
 * inventory caches and the job list last as long as the resolver, so jobs must be added before
 * resolving "job=" keys.
 */
package eu.gartario.esub.iuclid.ext;

import static eu.gartario.esub.iuclid.client.entities.IuclidItemType.Attachment;
import static eu.gartario.esub.iuclid.client.entities.IuclidItemType.DocumentReference;
import static eu.gartario.esub.iuclid.client.entities.IuclidItemType.InventoryReference;
import static eu.gartario.esub.iuclid.client.entities.IuclidItemType.Picklist;
import static eu.gartario.esub.iuclid.definition.util.DefinitionJsonUtil.addPathIndex;
import static eu.gartario.esub.iuclid.definition.util.DefinitionJsonUtil.convertContentToDefinitionPath;
import static eu.gartario.esub.iuclid.definition.util.DefinitionJsonUtil.getDefinitionsByPaths;
import static eu.gartario.esub.iuclid.definition.util.DefinitionJsonUtil.joinPath;
import static eu.gartario.esub.iuclid.ext.DocumentViolationCode.PICKLIST_VALUE_OBSOLETE;
import static eu.gartario.esub.iuclid.ext.DocumentViolationCode.PICKLIST_VALUE_UNKNOWN;
import static eu.gartario.esub.iuclid.ext.DocumentViolationSeverity.WARNING;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import eu.gartario.esub.iuclid.DocumentDefinition;
import eu.gartario.esub.iuclid.client.IuclidClient;
import eu.gartario.esub.iuclid.client.entities.DocumentHeader;
import eu.gartario.esub.iuclid.client.entities.IuclidItemType;
import eu.gartario.esub.iuclid.client.entities.phrases.PhraseGroupElem;
import eu.gartario.esub.iuclid.definition.IuclidDefinition;
import eu.gartario.esub.iuclid.definition.IuclidTypeIdentifier;
import eu.gartario.esub.iuclid.io.ImportJob;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class DocumentExtensionResolver {
    private final ObjectMapper om = new ObjectMapper();
    private final IuclidClient iuclidClient;
    private final IuclidDefinition iuclidDef;
    /**
     * Replaced at the start of each resolveExtension call; every resolve helper reads and writes
     * this instance.
     */
    private DocumentExtension extension;
    private final List<ImportJob> jobEntries = new ArrayList<>();
    /**
     * Item types to resolve; an empty set makes every type eligible (see isInFilter).
     */
    private final Set<IuclidItemType> typeFilter;
    /**
     * Definition entries keyed by definition path for the current document type, rebuilt on every
     * resolveExtension call.
     */
    private Map<String, JsonNode> defsByPaths;

    /**
     * These caches outlive a single document, so a header or inventory result is fetched once and
     * reused for later documents; a failed fetch is not cached and is tried again next time.
     */
    private Map<String, JsonNode> docRefsByUuid = new HashMap<>();
    private Map<String, JsonNode> invRefsByQuery = new HashMap<>();

    public DocumentExtensionResolver(IuclidClient iuclidClient, IuclidDefinition iuclidDef) {
        this(iuclidClient, iuclidDef, new HashSet<>());
    }

    public DocumentExtensionResolver(IuclidClient iuclidClient, IuclidDefinition iuclidDef, Set<IuclidItemType> typeFilter) {
        this.iuclidClient = iuclidClient;
        this.iuclidDef = iuclidDef;
        this.typeFilter = typeFilter;
    }

    /**
     * Jobs are matched by id when a document reference has the form "job=<id>", so add them before
     * resolving.
     */
    public void addJobs(List<ImportJob> jobEntries) {
        this.jobEntries.addAll(jobEntries);
    }

    public DocumentExtension resolveExtension(String docType, String path, JsonNode content) throws IllegalArgumentException {
        return resolveExtension(null, docType, path, content);
    }

    public DocumentExtension resolveExtension(DocumentExtension existingDocExt, String docType, String path, JsonNode content) throws IllegalArgumentException {
        // Passing an existing extension adds new details and violations to it instead of starting
        // fresh.
        extension = (existingDocExt != null) ? existingDocExt : new DocumentExtension();

        // The document definition yields a type identifier, which selects the type definition
        // whose "contents" are flattened into the path-keyed map.
        DocumentDefinition docDef = (DocumentDefinition) iuclidDef.getDocumentDefinitions().get(docType);
        IuclidTypeIdentifier typeId = new IuclidTypeIdentifier(docDef);
        JsonNode typeDef = iuclidDef.getTypeDefinitions().get(typeId);
        defsByPaths = getDefinitionsByPaths(null, typeDef.get("contents"));
        resolveByTraverse(path, content);

        return extension;
    }

    /**
     * Expects an array with a DocumentHeader at element 0 and the content at element 1; details
     * and violations are appended, so a two-element envelope becomes [header, content, details,
     * violations]. Traversal starts with a null path.
     */
    public DocumentExtension resolveEnvelopeExtension(JsonNode entityEnv) throws JsonProcessingException, IllegalArgumentException {
        if (entityEnv.isArray() && entityEnv.size() >= 2) {
            DocumentHeader header = om.treeToValue(entityEnv.get(0), DocumentHeader.class);
            DocumentExtension docExt = resolveExtension(header.getDefinition(), null, entityEnv.get(1));

            ((ArrayNode) entityEnv).add(om.valueToTree(docExt.getDetails()));
            ((ArrayNode) entityEnv).add(om.valueToTree(docExt.getViolations()));

            return docExt;
        } else {
            throw new IllegalArgumentException("Entity is not a document envelope structure");
        }
    }

    /**
     * Depth-first: the node itself is resolved if its converted path has a definition, then array
     * elements recurse with an indexed path and object fields with a joined path. Value nodes have
     * no field names, so recursion stops there, and a matched node's children are still visited.
     */
    private void resolveByTraverse(String path, JsonNode content) {
        String defPath = convertContentToDefinitionPath(path);

        if (defsByPaths.containsKey(defPath)) {
            resolveElement(path, defsByPaths.get(defPath), content);
        }

        if (content.isArray()) {
            for (int i = 0; i < content.size(); i++) {
                resolveByTraverse(addPathIndex(path, i), content.get(i));
            }
        } else {
            Iterator<String> fieldIterator = content.fieldNames();

            while (fieldIterator.hasNext()) {
                String fieldName = fieldIterator.next();
                resolveByTraverse(joinPath(path, fieldName), content.get(fieldName));
            }
        }
    }

    private void resolveElement(String path, JsonNode contentDef, JsonNode content) {
        // Only the first matching branch runs. For a Quantity or Range with a unitPhrasegroup, its
        // "unit" child is checked, and that check is also gated by the Picklist filter.
        String defType = contentDef.get("type").asText();

        if (isInFilter(Picklist) && IuclidItemType.Picklist.is(defType)) {
            // When the definition sets multiple to true and the value is an array, each element is
            // checked under the same path; otherwise the node is checked as one value.
            if (contentDef.has("multiple") && contentDef.get("multiple").asBoolean() && content instanceof ArrayNode) {
                for (JsonNode contentElem : (ArrayNode) content) {
                    validateObsoletePicklist(path, contentDef.get("phrasegroup").asText(), contentElem);
                }
            } else {
                validateObsoletePicklist(path, contentDef.get("phrasegroup").asText(), content);
            }
        } else if (isInFilter(Picklist) && (IuclidItemType.Quantity.is(defType) || IuclidItemType.Range.is(defType)) && contentDef.get("unitPhrasegroup") != null) {
            validateObsoletePicklist(path, contentDef.get("unitPhrasegroup").asText(), content.get("unit"));
        } else if (isInFilter(DocumentReference) && IuclidItemType.DocumentReference.is(defType)) {
            resolveDocRefs(path, contentDef, content);
        } else if (isInFilter(InventoryReference) && IuclidItemType.InventoryReference.is(defType)) {
            resolveInventory(path, contentDef, content);
        } else if (isInFilter(Attachment) && IuclidItemType.Attachment.is(defType)) {
            resolveAttachments(path, contentDef, content);
        }
    }

    private void resolveDocRefs(String path, JsonNode contentDef, JsonNode content) {
        // Uses the same multiple/array rule as picklists; each element's text is one reference
        // key.
        if (contentDef.has("multiple") && contentDef.get("multiple").asBoolean() && content instanceof ArrayNode) {
            for (JsonNode contentElem : (ArrayNode) content) {
                resolveDocRef(path, contentDef, contentElem.asText());
            }
        } else {
            resolveDocRef(path, contentDef, content.asText());
        }
    }

    private void resolveDocRef(String path, JsonNode contentDef, String key) {
        // Empty keys, and keys already resolved in this extension, are skipped, so a reference
        // repeated across the document is looked up once.
        if (StringUtils.isEmpty(key) || extension.getDetails().containsKey(DocumentReference, key)) {
            return;
        }

        try {
            JsonNode docRef = null;

            // A key such as "job=42" is matched against the added jobs by id "42"; if none
            // matches, docRef stays null and null is stored under the key. Job headers are not
            // cached.
            if (key.startsWith("job=")) {
                String jobId = key.replace("job=", "");
                Optional<ImportJob> matchingJob = jobEntries.stream().filter(j -> j.getId().equals(jobId)).findFirst();

                if (matchingJob.isPresent()) {
                    docRef = om.valueToTree(matchingJob.get().getAsHeader());
                }
            } else {
                docRef = docRefsByUuid.get(key);

                if (docRef == null) {
                    docRef = om.valueToTree(iuclidClient.getHeaderByUuid(key));
                    docRefsByUuid.put(key, docRef);
                }
            }

            extension.getDetails().put(DocumentReference, key, docRef);
        } catch (Exception e) {
            extension.getViolations().add(path, new DocumentViolation(e.getMessage()));
        }
    }

    private void resolveInventory(String path, JsonNode contentDef, JsonNode content) {
        // Inventory values are taken as one query string, with no handling of multiple values.
        String query = content.asText();

        if (StringUtils.isEmpty(query) || extension.getDetails().containsKey(InventoryReference, query)) {
            return;
        }

        try {
            JsonNode invRef = invRefsByQuery.get(query);

            if (invRef == null) {
                invRef = om.readTree(iuclidClient.getInventory(query));
                invRefsByQuery.put(query, invRef);
            }

            extension.getDetails().put(InventoryReference, query, invRef);
        } catch (Exception e) {
            extension.getViolations().add(path, new DocumentViolation(e.getMessage()));
        }
    }

    private void resolveAttachments(String path, JsonNode contentDef, JsonNode content) {
        // A JSON null has no attachment to look up.
        if (content.isNull()) {
            return;
        }

        if (contentDef.has("multiple") && contentDef.get("multiple").asBoolean() && content instanceof ArrayNode) {
            for (JsonNode contentElem : (ArrayNode) content) {
                resolveAttachment(path, contentDef, contentElem.asText());
            }
        } else {
            resolveAttachment(path, contentDef, content.asText());
        }
    }

    private void resolveAttachment(String path, JsonNode contentDef, String key) {
        // Keys that are not a UUID once "/0" is removed are skipped with no violation; a key such
        // as "<uuid>/0" passes, and it is stored with "/0" kept.
        try {
            UUID.fromString(key.replace("/0", ""));
        } catch (Exception ex) {
            return;
        }

        try {
            // Attachments are deduplicated within this extension only, with no cache across
            // documents.
            if (extension.getDetails().containsKey(Attachment, key)) {
                return;
            }

            extension.getDetails().put(Attachment, key, om.valueToTree(iuclidClient.getAttachmentInfo(key)));
        } catch (Exception e) {
            extension.getViolations().add(path, new DocumentViolation(e.getMessage()));
        }
    }

    /**
     * Validates picklist values for codes unknown in or obsolete in the phrasegroup
     */
    private void validateObsoletePicklist(String path, String pgCode, JsonNode content) {
        // Missing values, values without a non-null "code", and phrasegroups absent from the
        // definition are skipped with no violation.
        if (
                content == null
                        || content.isNull()
                        || !content.has("code")
                        || content.get("code").isNull()
                        || !iuclidDef.getPhrasegroups().containsKey(pgCode)
        ) {
            return;
        }

        String plCode = content.get("code").asText();
        Set<PhraseGroupElem> pg = iuclidDef.getPhrasegroups().get(pgCode);

        // A violation is added only if the path has none with this code yet, so elements of a
        // multiple picklist that share a path add one at most. Unknown codes get ERROR and
        // obsolete ones WARNING, each with the phrasegroup code appended. A code that matches no
        // phrase cannot also be obsolete.
        if (!extension.containsViolation(path, PICKLIST_VALUE_UNKNOWN) && pg.stream().noneMatch(pge -> pge.getPhrase().getCode().equals(plCode))) {
            extension.getViolations().add(path, new DocumentViolation(PICKLIST_VALUE_UNKNOWN, pgCode));
        }

        if (!extension.containsViolation(path, PICKLIST_VALUE_OBSOLETE) && pg.stream().anyMatch(pge -> pge.getPhrase().getCode().equals(plCode) && pge.isObsolete())) {
            extension.getViolations().add(path, new DocumentViolation(WARNING, PICKLIST_VALUE_OBSOLETE, pgCode));
        }
    }

    private boolean isInFilter(IuclidItemType type) {
        if (typeFilter.isEmpty()) {
            return true;
        }

        return typeFilter.contains(type);
    }
}
