package eu.gartario.esub.iuclid.io.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.graph.ElementOrder;
import com.google.common.graph.Graph;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.MutableGraph;
import com.google.common.graph.Traverser;

import eu.gartario.esub.iuclid.client.entities.IuclidItemType;
import eu.gartario.esub.iuclid.definition.IuclidTypeIdentifier;
import eu.gartario.esub.iuclid.definition.util.DefinitionJsonUtil;
import eu.gartario.esub.iuclid.io.ImportJob;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides grouping of import jobs in a directed graph to identify jobs that
 * depend on other jobs (i.e. they are importing documents that reference
 * other jobs as docRef).
 * <p>
 * A collection jobs and their dependencies on other jobs can be represented as
 * a directed acyclic graph (DAG).
 * See <a href= "https://en.wikipedia.org/wiki/Directed_acyclic_graph">
 * https://en.wikipedia.org/wiki/Directed_acyclic_graph</a>
 * <p>
 * The JobGraphUtil provides:
 * <ul>
 * <li><strong>Root direction</strong> graphs, in which edges point from
 * referenced jobs to the jobs referencing them.</li>
 * <li><strong>Leaf direction</strong> graphs, in which edges point from
 * referencing jobs to the jobs they reference.</li>
 * </ul>
 */
public class JobGraphUtil {
	
	private final Map<IuclidTypeIdentifier, JsonNode> typeDefinitions;
	
	public JobGraphUtil(Map<IuclidTypeIdentifier, JsonNode> definitions) {
		typeDefinitions = definitions;
	}

	/**
	 * Builds a directed graph from given list of jobs which points
	 * from referenced jobs to the jobs referencing them as docRef. 
	 * 
	 * @param jobs
	 * @return A graph containing all given jobs and docref relations
	 * between them.
	 */	
	public Graph<String> buildDAG_Dir2Root(List<ImportJob> jobs) {
		return buildDAG(jobs, true);
	}
	
	/**
	 * Builds a directed graph from given list of jobs which point to
	 * those they reference as docRef. 
	 * 
	 * @param jobs
	 * @return A graph containing all given jobs and docref relations
	 * between them.
	 */	
	public Graph<String> buildDAG_Dir2Leaf(List<ImportJob> jobs) {
		return buildDAG(jobs, false);
	}

	/**
	 * Builds a directed graph from given list of jobs and their
	 * docRef dependencies. 
	 * 
	 * @param jobs
	 * @param direction2Root if true, the graph will point from the ids 
	 * 			referenced in docRefs to the depending jobs. Otherwise, all jobs 
	 * 			will point to their docRef references.
	 * @return A graph containing all given jobs and docref relations
	 * between them.
	 */
	public Graph<String> buildDAG(List<ImportJob> jobs, boolean direction2Root) {
		// Self-loops are allowed here, so a job whose docRef points to its own id gets an edge
		// to itself. Insertion order keeps nodes in the order of the job list.
		MutableGraph<String> graph = GraphBuilder.directed()
			.allowsSelfLoops(true)
			.nodeOrder(ElementOrder.insertion())
			.build();
		
		// Every job is added first so jobs without references still appear. putEdge also adds
		// unknown ids, so a referenced id missing from the list becomes a node with no job.
		jobs.forEach(job -> graph.addNode(job.getId()));

		Map<String, Set<String>> docRefsByJobId = getDependentDocRefsByJobId(jobs);
		for (String jobId : docRefsByJobId.keySet()) {
			for (String jobDocRef : docRefsByJobId.get(jobId)) {
				// Strips the reference marker to get the bare job id, e.g. "job=12" becomes "12".
				String jobDocRefId = jobDocRef.replace("job=", "");
				if (direction2Root) {
					graph.putEdge(jobDocRefId, jobId);
				} else
					graph.putEdge(jobId, jobDocRefId);
			}
		}

		return graph;
	}
	
	/**
	 * Finds all jobs which have no predecessor, i.e. which do not reference
	 * any other job via docRefs.
	 * 
	 * @param jobs complete collection of jobs.
	 * @return ids of the jobs without dependencies
	 */
	public Set<String> findStartIds(List<ImportJob> jobs) {
		// In root direction a node's predecessors are the jobs it references, so no predecessors
		// means no dependencies.
		Graph<String> graph = buildDAG_Dir2Root(jobs);
		
		Set<String> startIds = new HashSet<>();
		for (String jobId : graph.nodes()) {
			// Jobs on a cycle always have a predecessor, so they are never start ids.
			if (graph.predecessors(jobId).isEmpty())
				startIds.add(jobId);
		}
		
		return startIds;
	}
	
	/**
	 * Determines whether the given collection of import jobs contains
	 * jobs with circular dependencies by finding whether any direct
	 * predecessor of a job is part of the set of all of its successors. 
	 *  
	 * @param jobs
	 * @return The ids of jobs with circular dependencies, empty if there are none.
	 */
	public Set<String> findCircularIds(List<ImportJob> jobs) {
		Graph<String> graph = buildDAG_Dir2Root(jobs);
		
		Set<String> circularIds = new LinkedHashSet<>();
		
		for (String jobId : graph.nodes()) {
			Set<String> allSuccessorIds = new LinkedHashSet<>();
			// Pre-order includes jobId itself, and the traverser visits each node once even on
			// cycles. A job is circular when one of its direct predecessors can be reached from it
			// again.
			Traverser.forGraph(graph).depthFirstPreOrder(jobId).iterator().forEachRemaining(s -> allSuccessorIds.add(s));
			Set<String> directPredecessorsIds = graph.predecessors(jobId);
			if (allSuccessorIds.stream().anyMatch(successorId -> directPredecessorsIds.contains(successorId))) {
				circularIds.add(jobId);
			}
		}
		
		return circularIds;
	}
	
	/**
	 * Collects all jobIds referenced from all given jobs, both from
	 * the job extension's docRef dependent job ids and from all the
	 * document reference contents of the job's type definition.
	 * 
	 * @param jobs
	 * @return docRef jobIds by the depending job's id, one doc ref is marked
	 * 			by "job=NUMBER"
	 */
	public Map<String, Set<String>> getDependentDocRefsByJobId(List<ImportJob> jobs) {
		Map<String, Set<String>> docRefsByJobId = new HashMap<>();
		
		for (ImportJob job : jobs) {
			// Extension references and references found in the document content are merged into
			// one set per job, so duplicates collapse. Only jobs with at least one reference get a
			// key.
			if (!job.getExtension().getDocRefDependentJobIds().isEmpty()) {
				if (!docRefsByJobId.containsKey(job.getId()))
					docRefsByJobId.put(job.getId(), new HashSet<>());
				
				docRefsByJobId.get(job.getId())
					.addAll(job.getExtension().getDocRefDependentJobIds());
			}
			
			IuclidTypeIdentifier typeId = new IuclidTypeIdentifier(job.getEntityType());
			// Without a type definition, only the extension's references are counted for this job.
			if (!typeDefinitions.containsKey(typeId))
				continue;
			
			JsonNode jobTypeDef = typeDefinitions.get(typeId);
			Map<String, JsonNode> docRefContent = DefinitionJsonUtil.getContentsWithDefinitionType(IuclidItemType.DocumentReference.getName(), jobTypeDef.get("contents"), job.getJson());
			
			for (JsonNode docRefNode : docRefContent.values()) {
				List<String> docRefJobIds = getDocRefJobIds(docRefNode);
				
				if (docRefJobIds.isEmpty())
					continue;
				
				if (!docRefsByJobId.containsKey(job.getId()))
					docRefsByJobId.put(job.getId(), new HashSet<String>());

				docRefsByJobId.get(job.getId()).addAll(docRefJobIds);
			}
		}
		
		return docRefsByJobId;
	}
	private List<String> getDocRefJobIds(JsonNode docRefContent) {
		if (docRefContent == null)
			return Collections.emptyList();
		
		List<String> docRefJobIds = new ArrayList<>();
		
		if (docRefContent.isArray()) {
			for (JsonNode childNode : (ArrayNode)docRefContent) {
				// Only values with the "job=" prefix are job references; any other document
				// reference is ignored.
				if (childNode.asText().startsWith("job=")) {
					docRefJobIds.add(childNode.asText());
				}
			}
		} else {
			if (docRefContent.asText().startsWith("job=")) {
				docRefJobIds.add(docRefContent.asText());
			}
		}
		
		return docRefJobIds;
	}
	
	/**
	 * Finds all jobIds in the successor tree of this jobId.
	 * 
	 * @param jobs
	 * @param jobId A job contained in this list.
	 * @return A set of Job Ids which all reference
	 * 		(successors) this one directly or indirectly via docRefs.
	 */
	public Set<String> getAllSuccessorIds(List<ImportJob> jobs, String jobId) {
		Graph<String> graph = buildDAG_Dir2Root(jobs);
		
		Set<String> successorIds = new LinkedHashSet<>();
		Traverser.forGraph(graph).depthFirstPreOrder(jobId).iterator().forEachRemaining(s -> successorIds.add(s));
		// Pre-order traversal starts with jobId itself, so it is removed to leave only the
		// referencing jobs.
		successorIds.remove(jobId);
		
		return successorIds;
	}
}
