/*
 * Serves the REST operations under "job" for import jobs of one entity type: listing importable
 * files, reading import logs and file metadata, creating jobs from an import, choosing a matching
 * candidate, and listing, running, clearing and tracing the dependencies of jobs. Import requests
 * go to the importer. All other requests go to the job controller, mostly through a JobsSelector
 * built from the entity type, the inherited session id and the client settings, and sometimes
 * narrowed by a parent id or a file id. Lists returned by the import and get endpoints pass
 * through sortJobs, so the order is stable across calls.
 */
package eu.gartario.esub.iuclid.rs;

import eu.gartario.esub.iuclid.client.entities.IuclidEntityType;
import eu.gartario.esub.iuclid.exceptions.IuclidError;
import eu.gartario.esub.iuclid.exceptions.IuclidException;
import eu.gartario.esub.iuclid.io.CommonImportExportConstants;
import eu.gartario.esub.iuclid.io.CommonImportExportMeta;
import eu.gartario.esub.iuclid.io.ImportCollection;
import eu.gartario.esub.iuclid.io.ImportSettings;
import eu.gartario.esub.iuclid.job.ImportSelectionType;
import eu.gartario.esub.iuclid.job.IuclidJobController;
import eu.gartario.esub.iuclid.job.IuclidJobImporter;
import eu.gartario.esub.iuclid.job.Job;
import eu.gartario.esub.iuclid.job.JobMatchingCandidate;
import eu.gartario.esub.iuclid.job.JobTargetStatus;
import eu.gartario.esub.iuclid.job.JobsSelector;
import eu.gartario.esub.iuclid.rs.dto.Environment;
import eu.gartario.esub.iuclid.rs.dto.ImportExportMetaDto;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import jakarta.transaction.Transactional;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Rest endpoint for {@link Job} management.
 *
 */
@Path("job")
@Singleton
public class JobResource extends BaseResource {

	/**
	 * Reads, runs and clears jobs; the candidate endpoint also uses it to load the job it changes.
	 */
	@Inject
	private IuclidJobController jobCtrl;
	
	/**
	 * Covers the import side: listing files, logs, metadata, receiving import files and building
	 * jobs from them.
	 */
	@Inject
	private IuclidJobImporter jobImporter;
	
	@GET
	@Path("import/{entityType}/{selectionType}")
	@Produces(MediaType.APPLICATION_JSON)
	public ImportCollection getImports(@PathParam("entityType") IuclidEntityType entityType, @PathParam("selectionType") ImportSelectionType selectionType) throws Exception {
		// The constant is on the left, so a null selection type does not throw here but falls
		// through to the final else.
		if (ImportSelectionType.UPLOAD.equals(selectionType)) {
			return jobImporter.getUploadCollection(entityType, getSessionId());
		} else if (ImportSelectionType.SERVER.equals(selectionType)) {
			return jobImporter.getServerCollection(entityType);
		} else {
			// Any other value, including null, is rejected with an import error, e.g. the message
			// "Import selection type <null> is unknown.".
			throw new IuclidException(IuclidError.IE_4000_IMPORT, "Import selection type <" + selectionType + "> is unknown.");
		}
	}

	@POST
	@Path("import/{entityType}/{selectionType}/log")
	@Produces(MediaType.APPLICATION_JSON)
	public List<String> getImportLog(@PathParam("entityType") IuclidEntityType entityType, @PathParam("selectionType") ImportSelectionType selectionType, String importFile) throws Exception {
		// The request body is taken as a plain string naming the import file whose log is read for
		// the current session.
		return jobImporter.getImportLog(entityType, selectionType, getSessionId(), importFile);
	}

	@POST
	@Path("import/{entityType}/{selectionType}/meta")
	@Produces(MediaType.APPLICATION_JSON)
	@Transactional
	public ImportExportMetaDto getImportFileMeta(@PathParam("entityType") IuclidEntityType entityType, @PathParam("selectionType") ImportSelectionType selectionType, ImportSettings settings) throws Exception {
		CommonImportExportMeta meta = jobImporter.getImportFileMeta(getClient(), entityType, selectionType, getSessionId(), settings.getFile());
		// The template version is looked up from the format the importer found in the file, so the
		// response pairs what the file contains with what is current for that format.
		String templateVersion = CommonImportExportConstants.getCurrentTemplateVersionByImportExportType(meta.getFormat());

		return new ImportExportMetaDto(meta.getFormat(), templateVersion, meta);
	}

	@POST
	@Path("import/{entityType}/{selectionType}")
	@Produces(MediaType.APPLICATION_JSON)
	@Transactional
	public List<Job> importFile(
			@PathParam("entityType") IuclidEntityType entityType,
			@PathParam("selectionType") ImportSelectionType selectionType,
			@QueryParam("wsSessionId") String wsSessionId,
			ImportSettings settings
		) throws Exception {
		
		// The switches are read through createBySystemProperties on each request rather than
		// stored in a field.
		Environment env = Environment.createBySystemProperties();
		// Upload imports are refused only when uploads are disabled, and server imports only when
		// server imports are disabled; any other selection type passes on to the importer
		// unchecked.
		if ( (ImportSelectionType.UPLOAD.equals(selectionType) && !env.isImportUploadEnabled())
				|| (ImportSelectionType.SERVER.equals(selectionType) && !env.isImportServerEnabled()) ) {
			throw new IuclidException(IuclidError.IE_4000_IMPORT, "Import for selection type <" + selectionType + "> is disabled by system configuration.");
		}
		
		// Both the HTTP session id and the wsSessionId query value are forwarded, together with
		// the client settings and the import settings.
		return sortJobs(jobImporter.importJobs(getSessionId(), wsSessionId, getClient().getSettings(), entityType, selectionType,  settings));
	}
	
	@GET
	@Path("{entityType}")
	@Produces(MediaType.APPLICATION_JSON)
	public List<Job> getJobs(@PathParam("entityType") IuclidEntityType entityType) throws Exception {
		// Without a parent or file id, the selector covers every job of this entity type in the
		// current session.
		return sortJobs(jobCtrl.getJobs(new JobsSelector(entityType, getSessionId(), getClient().getSettings())));
	}
	
	@GET
	@Path("{entityType}/parent/{parentId}")
	@Produces(MediaType.APPLICATION_JSON)
	public List<Job> getJobsByParent(@PathParam("entityType") IuclidEntityType entityType, @PathParam("parentId") String parentId) throws Exception {
		// Same as above, but the selector also carries the parent id to limit the jobs to one
		// parent.
		return sortJobs(jobCtrl.getJobs(new JobsSelector(entityType, parentId, getSessionId(), getClient().getSettings())));
	}	

	@GET
	@Path("{entityType}/file/{fileId}")
	@Produces(MediaType.APPLICATION_JSON)
	public List<Job> getJobs(@PathParam("entityType") IuclidEntityType entityType, @PathParam("fileId") String fileId) throws Exception {
		// The literal "file" segment makes JAX-RS prefer this path over "{entityType}/{jobId}" for
		// requests such as "x/file/42".
		return sortJobs(jobCtrl.getJobs(new JobsSelector(entityType, getSessionId(), getClient().getSettings(), fileId)));
	}

	@GET
	@Path("{entityType}/{jobId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Job getJob(@PathParam("entityType") IuclidEntityType entityType, @PathParam("jobId") String jobId) throws Exception {
		return jobCtrl.getJob(entityType, jobId);
	}
	
	@POST
	@Path("{entityType}/{jobId}/candidate/{candidateId}")
	@Produces(MediaType.APPLICATION_JSON)
	@Transactional
	public Job setJobMatchingCandidate(@PathParam("entityType") IuclidEntityType entityType, @PathParam("jobId") String jobId, @PathParam("candidateId") String candidateId) throws Exception {
		// If no job is found, null is returned and no candidate is touched.
		Job job = jobCtrl.getJob(entityType, jobId);
		if (job == null) {
			return null;
		}
		
		Set<JobMatchingCandidate> matchingCandidates = job.getMatchingCandidates();
		
		// check candidate exists
		if (!matchingCandidates.stream().filter(c -> c.getId().equals(candidateId)).findAny().isPresent()) {
			// An unknown candidate id leaves the job as it was; no status or selection changes.
			return job;
		}

		// check if selection changes
		Optional<JobMatchingCandidate> selectedCandidate = matchingCandidates.stream().filter(JobMatchingCandidate::isSelected).findFirst();
		// Acts as a toggle. Say A is selected and B is not: a request for A clears A and sets NEW,
		// while a request for B clears A, selects B and sets UPDATE. In both cases a MERGE status
		// stays MERGE.
		if (selectedCandidate.isPresent()) {
			// Only the first selected candidate found is cleared, before the code checks whether
			// it is the requested one.
			selectedCandidate.get().setSelected(false);
			if (selectedCandidate.get().getId().equals(candidateId)) {
				// unselection
				job.setTargetStatus(JobTargetStatus.MERGE.equals(job.getTargetStatus())?JobTargetStatus.MERGE:JobTargetStatus.NEW);
				return job;
			}
		}
		
		// This get() cannot fail, because the existence check above has passed and deselection
		// removes nothing from the set.
		JobMatchingCandidate newSelectedCandidate = matchingCandidates.stream().filter(c -> c.getId().equals(candidateId)).findFirst().get();
		newSelectedCandidate.setSelected(true);
		
		job.setTargetStatus(JobTargetStatus.MERGE.equals(job.getTargetStatus())?JobTargetStatus.MERGE:JobTargetStatus.UPDATE);
		
		return job;
	}
	
	@POST
	@Path("{entityType}/run")
	@Produces(MediaType.APPLICATION_JSON)
	@Transactional
	public List<Job> runJobs(@PathParam("entityType") IuclidEntityType entityType) throws Exception {
		// Unlike the listing endpoints, the jobs returned here are not passed through sortJobs.
		return jobCtrl.runJobs(new JobsSelector(entityType, getSessionId(), getClient().getSettings()));
	}
	
	@POST
	@Path("{entityType}/parent/{parentId}/run")
	@Produces(MediaType.APPLICATION_JSON)
	@Transactional
	public List<Job> runJobs(@PathParam("entityType") IuclidEntityType entityType, @PathParam("parentId") String parentId) throws Exception {
		return jobCtrl.runJobs(new JobsSelector(entityType, parentId, getSessionId(), getClient().getSettings()));
	}

	@DELETE
	@Path("{entityType}")
	@Produces(MediaType.APPLICATION_JSON)
	public void clearJobs(@PathParam("entityType") IuclidEntityType entityType) throws Exception {
		// Clears the jobs the selector covers, i.e. all jobs of this entity type in the session.
		jobCtrl.clearJobs(new JobsSelector(entityType, getSessionId(), getClient().getSettings()));
	}

	@DELETE
	@Path("{entityType}/parent/{parentId}")
	@Produces(MediaType.APPLICATION_JSON)
	public void clearJobs(@PathParam("entityType") IuclidEntityType entityType, @PathParam("parentId") String parentId) throws Exception {
		jobCtrl.clearJobs(new JobsSelector(entityType, parentId, getSessionId(), getClient().getSettings()));
	}

	@DELETE
	@Path("{entityType}/{jobId}")
	@Produces(MediaType.APPLICATION_JSON)
	public void clearJob(@PathParam("entityType") IuclidEntityType entityType, @PathParam("jobId") String jobId) throws Exception {
		jobCtrl.clearJob(entityType, jobId, true);
	}

	@GET
	@Path("{entityType}/{jobId}/dependent")
	@Produces(MediaType.APPLICATION_JSON)
	public Set<String> identifyDependentJobs(@PathParam("entityType") IuclidEntityType entityType, @PathParam("jobId") String jobId) throws Exception {
		Job job = jobCtrl.getJob(entityType, jobId);
		
		// A missing job has no dependents, so an empty set is returned instead of an error.
		if (job==null) {
			// not found - satisfied;
			return new HashSet<>();
		}
		
		// This calls the getJobs endpoint method directly, so the candidate pool is the session's
		// full sorted job list for the type; dependents are then matched through the job's import
		// id.
		return jobCtrl.identifyDependentJobIds(getJobs(entityType), job.getImportId());
	}
	
	/*
	 * Helper method to get sorted jobs by types, names, ids.
	 */
	private List<Job> sortJobs(Collection<Job> jobs) {
		// Sorts first by type detail, or by type when that is null, then by name, or by identifier
		// when that is null. For example, a job with no type detail and type "T" sorts under "T".
		// Stream.toList() gives an unmodifiable list.
		return jobs.stream()
				.sorted( 
						Comparator.comparing((Job j) -> j.getHeader().getTypeDetail()!=null?j.getHeader().getTypeDetail():j.getHeader().getType()) // first by type and type detail
						.thenComparing(j -> j.getHeader().getName()!=null?j.getHeader().getName():j.getHeader().getIdentifier()) // then by name, identifier
				   )
				.toList();
	}

}
