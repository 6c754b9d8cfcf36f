/*
 * Finds existing entities that an imported job could be matched to, and marks them on the job as
 * recommended or selected. The constructor loads the parent entity's documents once, and fillInJob
 * is then called per job. Document-bearing entity types are matched against that preloaded list by
 * type and name. Other types go through per-type client searches whose results are memoized in a
 * map shared by all calls on this instance. In both branches a single recommended match is
 * selected and switches the job's target status to UPDATE, unless it is already MERGE.
 */
package eu.gartario.esub.iuclid.job;

import com.fasterxml.jackson.databind.JsonNode;

import eu.gartario.esub.iuclid.client.IuclidClient;
import eu.gartario.esub.iuclid.client.IuclidSearchAttribute;
import eu.gartario.esub.iuclid.client.dto.EntityDocumentHeader;
import eu.gartario.esub.iuclid.client.entities.IuclidEntityType;
import eu.gartario.esub.iuclid.exceptions.IuclidClientException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class JobMatchingCandidateSearcher {
    private final IuclidClient client;
    private final IuclidEntityType entityType;

    /**
     * Search results grouped first by entity type, then by the attribute array passed in; a list
     * already stored under a key is returned as is, without a new client call.
     */
    final Map<IuclidEntityType, Map<IuclidSearchAttribute[], List<JsonNode>>> cachedSearchResultsByEntityType = new HashMap<>();
    /**
     * Fetched once in the constructor and reused for every job passed to fillInJob, so candidates
     * reflect the parent's documents at construction time.
     */
    final List<EntityDocumentHeader> entityDocs;

    public JobMatchingCandidateSearcher(IuclidClient client, IuclidEntityType entityType, String parentEntityId) throws IuclidClientException {
        this.client = client;
        this.entityType = entityType;
        // Without a parent id no documents are loaded, so jobs of a document-bearing type later
        // get an empty candidate set.
        if (parentEntityId != null) {
            entityDocs = client.web().getEntityDocumentsByNameIdentifiers(entityType, parentEntityId);
        } else {
            entityDocs = Collections.emptyList();
        }
    }

    public void fillInJob(Job job) throws IuclidClientException {
        // The branch depends on the searcher's entity type, not on the job's type; the job's type
        // is only used to filter the preloaded documents.
        if (IuclidEntityType.hasDocuments(entityType)) {
            //For documents, list all entity documents of the job's type as candidates to match with the job
            job.setMatchingCandidates(entityDocs.stream()
                    .filter(entityDoc -> job.getEntityType().equals(entityDoc.getTypeIdentifier()))
                    .map(searched -> new JobMatchingCandidate(searched.getId(), searched.getTypeIdentifier(), searched.getName()))
                    .sorted(Comparator.comparing(JobMatchingCandidate::getName)) //Sort by name
                    .collect(Collectors.toCollection(LinkedHashSet::new))); //We need to make sure the collection preserves sorted order
            //Candidates with the same name as the job are recommended; only a single recommendation gets selected
            List<JobMatchingCandidate> recommended = job.getMatchingCandidates().stream().filter(uc -> job.getHeader().getName().equalsIgnoreCase(uc.getName())).toList();
            // Name matching ignores case, so a job named "Water" recommends both "water" and
            // "WATER".
            for (JobMatchingCandidate rec : recommended) {
                rec.setRecommended(true);
            }

            //In case we have exactly only one entity by the same name and typeIdentifier, mark it as selected
            if (recommended.size() == 1) {
                // With two recommended names, for example "water" and "WATER", nothing is selected
                // and the target status stays as it was; with exactly one, that candidate is
                // selected.
                recommended.getFirst().setSelected(true);
                //Modify the target status for the job
                job.setTargetStatus(JobTargetStatus.MERGE.equals(job.getTargetStatus()) ? JobTargetStatus.MERGE : JobTargetStatus.UPDATE);
            }
        } else {
            // Each returned node is expected to carry "key", "definition" and "name" fields, read
            // just below.
            List<JsonNode> references = search(client, entityType, job);
            if (!references.isEmpty()) {
                //Candidates have been found, mark them independently as recommended.
                //If exactly one is found, mark it as selected and modify the target status to UPDATE
                boolean selectFirst = references.size() == 1;
                for (JsonNode ref : references) {
                    // These three fields fill the same constructor slots that id, type identifier
                    // and name fill in the document branch.
                    JobMatchingCandidate candidate = new JobMatchingCandidate(ref.get("key").textValue(), ref.get("definition").textValue(), ref.get("name").textValue());
                    if (IuclidEntityType.LITERATURE.equals(entityType)) {
                        // A literature node without companyOwnerStudyNo gets an empty identifier
                        // rather than none.
                        candidate.setIdentifier(ref.get("companyOwnerStudyNo") == null ? "" : ref.get("companyOwnerStudyNo").textValue());
                    } else if (IuclidEntityType.REFERENCE_SUBSTANCE.equals(entityType) && ref.has("casNumber")) {
                        candidate.setIdentifier(ref.get("casNumber") == null ? "" : ref.get("casNumber").textValue());
                    }
                    candidate.setRecommended(true);

                    // Selection happens only when the job had no candidates before this call;
                    // since selectFirst means one reference, the loop runs once.
                    if (selectFirst && job.getMatchingCandidates().isEmpty()) {
                        candidate.setSelected(true);
                        //Modify the target status for the job
                        job.setTargetStatus(JobTargetStatus.MERGE.equals(job.getTargetStatus()) ? JobTargetStatus.MERGE : JobTargetStatus.UPDATE);
                    }

                    // Candidates are appended to whatever the job already holds, unlike the
                    // document branch, which replaces the whole set.
                    job.addMatchingCandidate(candidate);
                }
            }
        }
    }

    /**
     * Reference substances, literature and test material each use their own attribute rules; every
     * other type passes null attributes.
     */
    private List<JsonNode> search(IuclidClient client, IuclidEntityType entityType, Job job) throws IuclidClientException {
        IuclidSearchAttribute[] searchAttributes = null;
        if (IuclidEntityType.REFERENCE_SUBSTANCE.equals(entityType)) {
            return searchReferenceSubstance(client, entityType, job);
        } else if (IuclidEntityType.LITERATURE.equals(entityType)) {
            return searchLiterature(entityType, job);
        } else if (IuclidEntityType.TEST_MATERIAL_INFORMATION.equals(entityType)) {
            return searchTestMaterial(entityType, job);
        }
        return searchWithCache(job.getParentEntityType(), entityType, searchAttributes); //Search for everything
    }


    private List<JsonNode> searchReferenceSubstance(IuclidClient client, IuclidEntityType entityType, Job job) throws IuclidClientException {
        List<JsonNode> casNumberReferences = new ArrayList<>();
        List<JsonNode> casNameReferences = new ArrayList<>();
        boolean hasCASValues = false;
        // Missing Inventory, or empty CAS number and CAS name values, leads to the fallback search
        // by job name below.
        JsonNode inventory = job.getEntity().get("Inventory");
        if (inventory != null) {
            //Search by CAS Number
            JsonNode casNumberNode = inventory.get("CASNumber");
            // Each CAS search runs only for non-empty text, so a job with only a CAS name performs
            // just the name search.
            if (casNumberNode != null && StringUtils.isNotEmpty(casNumberNode.textValue())) {
                hasCASValues = true;
                casNumberReferences = searchWithCache(job.getParentEntityType(), entityType, new IuclidSearchAttribute[]{new IuclidSearchAttribute("doc.type", IuclidEntityType.REFERENCE_SUBSTANCE.toString()), new IuclidSearchAttribute("ref_sub.cas_number", casNumberNode.textValue(), true)});
            }
            //Search by CAS Name
            JsonNode casNameNode = inventory.get("CASName");
            if (casNameNode != null && StringUtils.isNotEmpty(casNameNode.textValue())) {
                hasCASValues = true;
                casNameReferences = searchWithCache(job.getParentEntityType(), entityType, new IuclidSearchAttribute[]{new IuclidSearchAttribute("doc.type", IuclidEntityType.REFERENCE_SUBSTANCE.toString()), new IuclidSearchAttribute("ref_sub.cas_name", casNameNode.textValue(), true)});
            }
        }
        if (hasCASValues) {
            // Number matches come first, then name matches; distinct drops a node that both
            // searches returned, using JsonNode value equality.
            return Stream.concat(casNumberReferences.stream(), casNameReferences.stream())
                    .distinct()
                    .collect(Collectors.toList());
        } else {
            //No cas values in job, search by job name
            return searchWithCache(job.getParentEntityType(), entityType, new IuclidSearchAttribute[]{new IuclidSearchAttribute("doc.type", IuclidEntityType.REFERENCE_SUBSTANCE.toString()), new IuclidSearchAttribute("ref_sub.name", job.getHeader().getName(), true)});
        }
    }

    private List<JsonNode> searchLiterature(IuclidEntityType entityType, Job job) throws IuclidClientException {
        // Literature is matched only by the job header's identifier as owner study number; with no
        // identifier no search is made.
        if (StringUtils.isEmpty(job.getHeader().getIdentifier())) {
            return new ArrayList<>(); //No identifier no matching candidates
        }
        return searchWithCache(job.getParentEntityType(), entityType, new IuclidSearchAttribute[]{new IuclidSearchAttribute("lit.owner_study_no", job.getHeader().getIdentifier(), true)});
    }

    private List<JsonNode> searchTestMaterial(IuclidEntityType entityType, Job job) throws IuclidClientException {
        // Test material is matched by document type plus a document name equal to the job header's
        // name.
        return searchWithCache(job.getParentEntityType(), entityType, new IuclidSearchAttribute[]{new IuclidSearchAttribute("doc.type", IuclidEntityType.TEST_MATERIAL_INFORMATION.toString()), new IuclidSearchAttribute("doc.name", job.getHeader().getName(), true)});
    }

    /**
     * The cache is keyed by the searched entity type, while the client call below is made with the
     * parent entity type.
     */
    private List<JsonNode> searchWithCache(IuclidEntityType parentEntityType, IuclidEntityType entityType, IuclidSearchAttribute[] searchAttributes) throws IuclidClientException {
        if (!cachedSearchResultsByEntityType.containsKey(entityType)) {
            cachedSearchResultsByEntityType.put(entityType, new HashMap<>());
        }
        Map<IuclidSearchAttribute[], List<JsonNode>> cachedSearchResults = cachedSearchResultsByEntityType.get(entityType);
        if (cachedSearchResults.containsKey(searchAttributes)) {
            return cachedSearchResults.get(searchAttributes);
        }
        // Both the cache map and the client receive the same array instance, so what is stored is
        // exactly what was searched.
        List<JsonNode> searchResults = client.searchEntities(parentEntityType, searchAttributes);
        cachedSearchResults.put(searchAttributes, searchResults);
        return searchResults;
    }
}
