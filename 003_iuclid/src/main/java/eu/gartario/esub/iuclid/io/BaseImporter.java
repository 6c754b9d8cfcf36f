package eu.gartario.esub.iuclid.io;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import eu.gartario.esub.iuclid.definition.IuclidTypeIdentifier;
import eu.gartario.esub.iuclid.exceptions.IEFError;
import eu.gartario.esub.iuclid.exceptions.IEFException;
import eu.gartario.esub.iuclid.io.util.JobGraphUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Shared importer logic: pruning empty content and propagating document reference errors between
 * jobs.
 */
public abstract class BaseImporter {

    protected boolean removeEmptyLines = true;

    protected final Map<IuclidTypeIdentifier, JsonNode> typeDefinitions;
    protected final JobGraphUtil jobGraphUtil;

    public BaseImporter(Map<IuclidTypeIdentifier, JsonNode> typeDefinitions) {
        this.typeDefinitions = typeDefinitions;
        // An empty definition map is rejected before the job graph helper is built on it.
        if (typeDefinitions.isEmpty()) throw new IEFException(IEFError.IEF_1100_DOC_DEF);
        this.jobGraphUtil = new JobGraphUtil(typeDefinitions);
    }

    /**
     * Recursively removes empty child nodes (and null nodes unless kept) from the given node.
     *
     * @param node node whose empty children are removed
     */
    protected void removeEmptyFields(ObjectNode node, boolean keepNullNodes) {
        removeEmptyFields(node, 0, keepNullNodes);
    }

    /**
     * At depth 0 children are removed only when removeEmptyLines is set. Deeper levels are always
     * pruned.
     */
    protected void removeEmptyFields(ObjectNode node, int depth, boolean keepNullNodes) {
        Iterator<JsonNode> it = node.iterator();
        while (it.hasNext()) {
            JsonNode child = it.next();
            // Children are cleaned first, so an object emptied by the recursion is removed in the
            // same pass.
            if (child.isObject()) removeEmptyFields((ObjectNode) child, depth + 1, keepNullNodes);
            else if (child.isArray()) {
                for (JsonNode childArrayElem : (ArrayNode) child) {
                    // Array elements are cleaned but never removed. An array is dropped only if it
                    // is itself empty.
                    if (childArrayElem instanceof ObjectNode)
                        removeEmptyFields((ObjectNode) childArrayElem, depth + 1, keepNullNodes);
                }
            }

            // Removal goes through the iterator so the node is not changed behind the running
            // loop.
            if ((child.isEmpty(null) || (!keepNullNodes && child instanceof NullNode))
                    && (removeEmptyLines || depth > 0))
                it.remove();
        }
    }

    /**
     * Validates all content violations, job document references and reports which jobs failed due to invalid document references
     */
    protected void postValidateJobs(List<ImportJob> jobs) {
        // check for circular document references, giving them the error and save the relevant ids
        Set<String> circularJobIds = validateDocRefCircularDependencies(jobs);

        // check for erroneous document jobs referenced by successful jobs
        validateDocRefTransitiveErrors(jobs, circularJobIds);

        // validate all jobs' content for violations
        for (ImportJob job : jobs) {
            // The transitive pass already read hasViolationErrors directly, so adding this error
            // last does not hide violating jobs from it.
            if (!job.hasViolationErrors()) continue;
            job.addError(new ImportJobError(ImportJobErrorExpected.VIOLATIONS, job.getExtension().getViolations().count() + " content violations were found"));
        }
    }

    /**
     * Finds successors of jobs with errors and assigns them an error naming those jobs
     */
    protected void validateDocRefTransitiveErrors(List<ImportJob> jobs, Set<String> circularJobIds) {
        // successor id -> identifiers of the erroneous jobs it depends on
        Map<String, List<String>> sucessor2ErrorIds = new HashMap<>();

        // loop jobs to add ids of successors on this job that are not circular
        for (ImportJob job : jobs) {
            // Jobs just marked as circular count as failed here, so their successors are reported
            // too.
            if (!job.hasErrors() && !job.hasViolationErrors()) continue;

            // collect all successors of the failed job
            Set<String> successorIds = jobGraphUtil.getAllSuccessorIds(jobs, job.getId());
            for (String successorId : successorIds) {
                // exclude if both references are circular (would produce weird messages which are easy to resolve)
                if (circularJobIds.contains(successorId) && circularJobIds.contains(job.getId())) continue;

                if (!sucessor2ErrorIds.containsKey(successorId)) sucessor2ErrorIds.put(successorId, new ArrayList<>());
                // Each successor gathers the quoted identifiers of every failed predecessor, e.g.
                // "'A', 'B'".
                sucessor2ErrorIds.get(successorId).add(StringUtils.wrap(job.getIdentifier(), "'"));
            }
        }

        // loop successor ids with errors
        for (Map.Entry<String, List<String>> entry : sucessor2ErrorIds.entrySet()) {
            String successorId = entry.getKey();
            // find job that has this successor job id
            Optional<ImportJob> successorJob = jobs.stream().filter(j -> j.getId().equals(successorId)).findFirst();
            // Successor ids with no job in the list are ignored.
            if (successorJob.isEmpty()) continue;

            // assign error
            successorJob.get().addError(new ImportJobError("Document references dependent jobs that have errors: " + String.join(", ", entry.getValue())));
        }
    }

    /**
     * Marks every job in a circular reference with the same message and returns their ids, or an
     * empty set when none exist.
     */
    protected Set<String> validateDocRefCircularDependencies(List<ImportJob> jobs) {
        Set<String> circularIds = jobGraphUtil.findCircularIds(jobs);
        if (circularIds.isEmpty()) return circularIds;

        // Keeps the order of the job list. This needs at least one job whose id is in circularIds,
        // or getFirst throws.
        List<ImportJob> circularJobs = jobs.stream().filter(job -> circularIds.contains(job.getId())).toList();

        // list all circular jobs, closing the loop with the first one
        String circularJobsStr = Stream.concat(circularJobs.stream(), Stream.of(circularJobs.getFirst()))
                .map(job -> StringUtils.wrap(job.getIdentifier(), "'"))
                .collect(Collectors.joining(" -> "));

        for (var job : circularJobs) {
            job.addError(new ImportJobError("Circular job dependencies in document references found: " + circularJobsStr));
        }

        return circularIds;
    }
}
