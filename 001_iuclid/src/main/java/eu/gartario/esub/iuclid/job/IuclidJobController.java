/*
 * Keeps an in-memory table of jobs for each entity type and drives their execution. runJobs picks
 * the NEW or failed jobs matching a selector and sends each one as a JMS message (status EXECUTE),
 * except jobs with document-reference dependencies, which wait as QUEUED. When a result comes back
 * through updateJob, the job's status and entity id are recorded. runQueuedJobs then replaces
 * reference placeholders in queued jobs with the entity ids of finished dependencies and sends
 * queued jobs whose dependency list is empty. Changes and deletions are broadcast to every
 * WebSocket session, and getLock hands out one ReentrantLock per lock id.
 */
package eu.gartario.esub.iuclid.job;

import com.fasterxml.jackson.databind.ObjectMapper;

import eu.gartario.esub.iuclid.client.entities.IuclidEntityType;
import eu.gartario.esub.iuclid.client.entities.IuclidItemType;
import eu.gartario.esub.iuclid.definition.util.DefinitionJsonUtil;
import eu.gartario.esub.iuclid.exceptions.IuclidError;
import eu.gartario.esub.iuclid.exceptions.IuclidErrorResponse;
import eu.gartario.esub.iuclid.exceptions.IuclidException;
import eu.gartario.esub.iuclid.job.lock.ClosableJobLock;
import eu.gartario.esub.iuclid.rs.WSSessionManager;
import eu.gartario.esub.iuclid.util.HttpSessionController;
import eu.gartario.esub.iuclid.util.JobLogger;

import jakarta.annotation.Resource;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.DeliveryMode;
import jakarta.jms.JMSContext;
import jakarta.jms.ObjectMessage;
import jakarta.jms.Queue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.jboss.logging.Logger;

@ApplicationScoped
public class IuclidJobController {

    private static final Logger logger = Logger.getLogger(IuclidJobController.class);

    /**
     * JMS connection and queue found by JNDI lookup; sendJobMessage posts to this queue.
     */
    @Resource(lookup = "java:/JmsXA")
    private ConnectionFactory jmsConnectionFactory;

    @Resource(mappedName = "java:/jms/queue/iuclid-job-created-queue")
    private Queue jobCreatedQueue;

    @Inject
    private WSSessionManager wsSessionMgr;

    @Inject
    private JobLogger jobLogger;

    // job table
    private final Map<IuclidEntityType, Map<String, Job>> jobs = new ConcurrentHashMap<>();
    /**
     * Serializes the job update and deletion messages broadcast over WebSocket.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    // synchronized lock handling
    private final Map<String, ReentrantLock> locks = new HashMap<>();

    /**
     * Fills in one inner map per entity type up front, so every jobs.get(type) lookup in this
     * class returns a map for any enum value.
     */
    public IuclidJobController() {
        for (IuclidEntityType type : IuclidEntityType.values()) {
            this.jobs.put(type, new ConcurrentHashMap<>());
        }
    }

    /**
     * Only the map lookup is synchronized on the controller, because locks is a plain HashMap;
     * lock() is called outside that block, so a thread waiting on one id does not block callers
     * asking for other ids. The lock is held on return, and entries are never removed from the map
     * here.
     */
    public ClosableJobLock getLock(String lockId) {
        ReentrantLock lock;
        synchronized (this) {
            if (!this.locks.containsKey(lockId)) {
                this.locks.put(lockId, new ReentrantLock());
            }

            lock = this.locks.get(lockId);
        }
        lock.lock();
        return new ClosableJobLock(lock, lockId);
    }

    /**
     * Returns null for a null job. Otherwise the job is stored under its parent entity type and
     * id, replacing any job with the same id; any failure is wrapped as IE_3000 with the job id
     * and cause message.
     */
    public Job addJob(Job newOrder) {
        if (newOrder == null) {
            return null;
        }

        try {
            this.jobs.get(newOrder.getParentEntityType()).remove(newOrder.getId());
            this.jobs.get(newOrder.getParentEntityType()).put(newOrder.getId(), newOrder);
            return newOrder;
        } catch (Exception e) {
            throw new IuclidException(IuclidError.IE_3000_IUCLID_JOB_ADD,
                e,
                new String[] { newOrder.getId(), e.getMessage() });
        }
    }

    public List<Job> runJobs(JobsSelector selector) {
        Collection<Job> selectedJobs = getJobs(selector);
        Collection<Job> queueJobs =
            selectedJobs.stream()
                .filter(job -> job.getParentEntityType().equals(selector.getEntityType()) && (JobStatus.NEW.equals(job.getStatus()) || JobStatus.ERROR_EXECUTE.equals(job.getStatus())))
                .sorted(Comparator.comparing(Job::getSourceName).thenComparing(Job::getSourceLine))
                .toList();

        // Taken only from the candidates being run: those with a non-empty dependency list. runJob
        // puts these into QUEUED instead of sending them.
        Collection<Job> dependentJobs = identifyDependentJobs(queueJobs);

        // Written only when the selection is non-empty; it logs to the first selected job's file
        // and counts the whole selection, including jobs the filter above skips.
        Optional<Job> firstJob = selectedJobs.stream().findFirst();
        if (firstJob.isPresent()) {
            Path importFilePath = firstJob.get().getSource().getAbsoluteFilePath();
            this.jobLogger.log(importFilePath,
                "Queuing " +
                    selectedJobs.size() +
                    " " +
                    selector.getEntityType() +
                    " jobs for execution at " +
                    selector.getIuclidSettings().getUrl() +
                    " for " +
                    selector.getIuclidSettings().getUsername());
        }

        // finally run usual jobs and queue document reference dependent jobs
        List<Job> ranJobs = queueJobs.stream()
            .map(job -> runJob(selector.getEntityType(), job.getId(), dependentJobs))
            .toList();
        // queued jobs whose dependencies already finished are run right away
        runQueuedJobs(selector.getEntityType());
        // Holds the candidates in sort order; the runQueuedJobs call just before may already have
        // moved some of them from QUEUED to EXECUTE.
        return ranJobs;
    }

    /**
     * Returns null for an unknown id. A job found in dependentJobs is marked QUEUED; any other job
     * is sent through JMS, so passing null forces sending, which is how runQueuedJobs releases
     * waiting jobs.
     */
    public Job runJob(IuclidEntityType entityType, String jobId, Collection<Job> dependentJobs) {
        Job job = getJob(entityType, jobId);
        if (job == null) {
            return null;
        }

        // set dependent jobs in pending queue
        if (dependentJobs != null && dependentJobs.stream().anyMatch(j -> j.getId().equals(jobId))) {
            job.setStatus(JobStatus.QUEUED);
        } else {
            sendJobMessage(job);
        }
        return job;
    }

    public void updateJob(IuclidEntityType entityType, String jobId, IuclidException exception) {
        // Records a failure: the status becomes ERROR_EXECUTE and the header's entity id is set to
        // null.
        updateJob(entityType, jobId, JobStatus.ERROR_EXECUTE, null, exception);
    }

    public void updateJob(IuclidEntityType entityType, String jobId, JobStatus updatedStatus, String entityId) {
        updateJob(entityType, jobId, updatedStatus, entityId, null);
    }

    /**
     * The finally block runs runQueuedJobs on every path, including an unknown id, a job whose
     * session is gone and a caught exception. The UPDATED broadcast at the end happens only when
     * the job stays in the table.
     */
    public void updateJob(IuclidEntityType entityType, String jobId, JobStatus updatedStatus, String entityId,
        IuclidException exception) {

        Job updatedJob = null;

        try {
            if (!this.jobs.get(entityType).containsKey(jobId)) {
                return;
            }

            updatedJob = this.jobs.get(entityType).get(jobId);
            // Overwrites the header id even when entityId is null, as it is for the failure
            // overload.
            updatedJob.getHeader().setId(entityId);

            finishJob(updatedJob, updatedStatus, exception);

            // If the owning HTTP session has ended, the job is removed through clearJob, which
            // broadcasts DELETED instead of UPDATED.
            if (!HttpSessionController.exists(updatedJob.getSessionId())) {
                // session does not exist anymore, delete job instead
                // + some other jobs in same session might have been deleted
                // -> so let's re-run the queued jobs, which will be updated & notified
                clearJob(entityType, jobId);
                return;
            }

            this.jobs.get(entityType).put(jobId, updatedJob);

        } catch (Exception e) {
            // Failures are logged and swallowed; the caller gets no signal.
            logger.warn("Cannot update job " + jobId + ": " + e.getMessage(), e);
            return;

        } finally {
            // try queued jobs anyways
            runQueuedJobs(entityType);
        }

        // notify clients about the updated job
        sendJobWSMessage(updatedJob, JobWSMessageType.UPDATED);
    }

    /**
     * Logs the outcome to the job's source file, adding exception, error code and message when an
     * exception is given, then sets the status and error. Passing no exception clears any earlier
     * error. It neither touches the table nor notifies clients; callers do that.
     */
    private void finishJob(Job updatedJob, JobStatus updatedStatus, IuclidException exception) {
        // Read after updateJob has written the new id into the header.
        String entityId = updatedJob.getHeader().getId();
        String logMsg = "Finished job for <" +
            updatedJob.getHeader().getIdentifier() +
            "> " +
            "with IUCLID id <" +
            entityId +
            "> with status " +
            updatedStatus;
        if (exception != null) {
            IuclidErrorResponse errorResponse = exception.getErrorResponse();
            logMsg += ": " +
                errorResponse.getException() +
                " - " +
                errorResponse.getErrorCode() +
                " - " +
                exception.getErrorResponse().getMessage();
        }
        this.jobLogger.log(updatedJob.getSource().getAbsoluteFilePath(), logMsg);

        // set updated status and optional error
        updatedJob.setStatus(updatedStatus);
        updatedJob.setError(exception != null ? exception.getErrorResponse() : null);
    }

    /**
     * Reference resolution must come first, so a job whose placeholders were just filled is seen
     * in the same call. Jobs are then sent with null dependentJobs, so runJob sends them rather
     * than queuing them again.
     */
    private void runQueuedJobs(IuclidEntityType entityType) {
        updateDependentJobs(entityType);

        this.jobs.get(entityType)
            .values()
            .stream()
            .filter(this::isQueuedJobToRun)
            .forEach(job -> runJob(entityType, job.getId(), null));
    }

    /**
     * A queued job is released only when its dependency-id list is empty.
     */
    private boolean isQueuedJobToRun(Job job) {
        if (!JobStatus.QUEUED.equals(job.getStatus()))
            return false;

        // run a queued job once no document reference dependencies remain
        List<String> dependentJobIds = job.getExtension().getDocRefDependentJobIds();
        return dependentJobIds.isEmpty();
    }

    /**
     * Each pass looks at every job of the type that has dependencies, whatever its status. Passes
     * repeat as long as the previous pass changed at least one job.
     */
    private void updateDependentJobs(IuclidEntityType entityType) {
        List<Job> updatedJobs = new ArrayList<>();
        do {
            List<Job> dependentJobs = identifyDependentJobs(this.jobs.get(entityType).values());
            // update all document reference internal ids in this updated job with actual UUIDs from dependent job
            // result
            updatedJobs.clear();
            for (Job job : dependentJobs) {
                boolean updatedJob = updateDependentJob(job);
                if (updatedJob) {
                    updatedJobs.add(job);
                }
            }
        } while (!updatedJobs.isEmpty());
    }

    /**
     * Only QUEUED jobs are touched. An entry such as "job=42" is stripped to the import id "42"
     * and looked up among jobs of the same entity type. A missing or failed dependency marks this
     * job ERROR_EXECUTE and stops at once, skipping the remaining entries, and sends no WebSocket
     * message. A dependency still NEW, QUEUED or EXECUTE leaves the placeholder in place, so the
     * job keeps waiting.
     */
    private boolean updateDependentJob(Job job) {
        if (!JobStatus.QUEUED.equals(job.getStatus())) {
            return false;
        }

        // update all document reference IDs in this updated job with actual UUIDs from dependent job
        List<String> dependentJobDocRefIds = job.getExtension().getDocRefDependentJobIds();
        boolean updatedJob = false;
        for (String dependentJobDocRefId : dependentJobDocRefIds) {
            // find and check dependent job
            String dependentJobId = dependentJobDocRefId.replace("job=", "");
            Optional<Job> dependentJob = getJobByImportId(job.getParentEntityType(), dependentJobId);
            if (dependentJob.isEmpty()) {
                finishJob(job,
                    JobStatus.ERROR_EXECUTE,
                    new IuclidException(IuclidError.IE_3100_IUCLID_JOB_EXECUTION,
                        new String[] { job.getId(),
                            "Dependent Job for document reference <" +
                                dependentJobId +
                                "> does not exist anymore" }));
                return false;
            }

            JobStatus dependentJobStatus = dependentJob.get().getStatus();
            if (dependentJobStatus.equals(JobStatus.ERROR_EXECUTE)) {
                finishJob(job,
                    JobStatus.ERROR_EXECUTE,
                    new IuclidException(IuclidError.IE_3100_IUCLID_JOB_EXECUTION,
                        new String[] { job.getId(),
                            "Dependent Job <" +
                                dependentJob.get().getHeader().getName() +
                                "> " +
                                " for document reference <" +
                                dependentJobId +
                                "> failed execution." }));
                return false;
            }

            // update any document reference IDs in entityJson and job with actual UUIDs from the finished dependent
            // job
            if (dependentJobStatus.equals(JobStatus.CREATED) ||
                dependentJobStatus.equals(JobStatus.NOCHANGE) ||
                dependentJobStatus.equals(JobStatus.UPDATED)) {

                // The dependency's entity id replaces the full "job=..." text both in the entity
                // JSON and in the DocumentReference details.
                String entityId = dependentJob.get().getHeader().getId();
                DefinitionJsonUtil.replaceTextNode(job.getEntity(), dependentJobDocRefId, entityId);
                job.getExtension()
                    .getDetails()
                    .replace(IuclidItemType.DocumentReference, dependentJobDocRefId, entityId);
                updatedJob = true;
            }
        }
        return updatedJob;
    }

    /**
     * Keeps jobs with at least one document-reference dependency, whatever their status.
     */
    private List<Job> identifyDependentJobs(Collection<Job> jobList) {
        return jobList.stream()
            .filter(job -> !job.getExtension().getDocRefDependentJobIds().isEmpty())
            .toList();
    }

    /**
     * Identify all jobs referencing a specific target job directly or indirectly.
     */
    public Set<String> identifyDependentJobIds(Collection<Job> jobList, String targetJobId) {
        // Works on import ids, not job ids. Each round collects every job referencing any id found
        // in the previous round; for C referencing B and B referencing A, target A gives {B}, then
        // {C}, then nothing, so the result is {B, C}. With a cycle, A and B referencing each
        // other, the result {A, B} includes the target itself.
        Set<String> allDependentJobIds = new HashSet<>();
        Set<String> targetJobIds = new HashSet<>();
        targetJobIds.add(targetJobId);

        do {
            // from target job, identify all direct dependent jobs
            Set<String> finalTargetJobIds = targetJobIds;
            targetJobIds =
                jobList.stream()
                    .filter(job -> !job.getExtension().getDocRefDependentJobIds().isEmpty() &&
                        job.getExtension()
                            .getDocRefDependentJobIds()
                            .stream()
                            .anyMatch(docRefJobId -> finalTargetJobIds.contains(docRefJobId.replace("job=", ""))))
                    .map(Job::getImportId)
                    .collect(Collectors.toSet());

            // Stopping once a round finds nothing new keeps reference cycles from looping forever.
            if (allDependentJobIds.containsAll(targetJobIds)) {
                // no new dependent jobs found (or a reference loop), stop here
                targetJobIds.clear();
            } else {
                allDependentJobIds.addAll(targetJobIds);
            }
        } while (!targetJobIds.isEmpty());

        return allDependentJobIds;
    }

    /**
     * Serializes the message once and sends it to every session the manager returns. A failure for
     * one session is logged and the remaining sessions are still tried.
     */
    private void sendJobWSMessage(Job updatedJob, JobWSMessageType updated) {
        try {
            JobWSMessage msg = new JobWSMessage();
            msg.setSubtype(updated);
            msg.setJob(updatedJob);

            String msgStr = this.objectMapper.writeValueAsString(msg);
            this.wsSessionMgr.getSessions().forEach(session -> {
                try {
                    session.getBasicRemote().sendObject(msgStr);

                } catch (Exception e) {
                    logger.warn("Cannot send WebSocket message to session " + session.getId() + ": " + e.getMessage(), e);
                }
            });

        } catch (Exception e) {
            logger.warn("Cannot send WebSocket messages: " + e.getMessage(), e);
        }
    }

    /**
     * The message carries only the entity type and job id, not the job, and is sent
     * non-persistent. The status becomes EXECUTE only after send returns. Any failure leaves the
     * status unchanged and is rethrown as IE_3010.
     */
    private void sendJobMessage(Job newOrder) {
        try (JMSContext context = this.jmsConnectionFactory.createContext(JMSContext.SESSION_TRANSACTED)) {
            ObjectMessage message = context.createObjectMessage();
            JobMessage jobMsg = new JobMessage();
            jobMsg.setType(newOrder.getParentEntityType());
            jobMsg.setId(newOrder.getId());
            message.setObject(jobMsg);
            context.createProducer()
                .setDeliveryMode(DeliveryMode.NON_PERSISTENT)
                .send(this.jobCreatedQueue, message);

            // set state EXECUTE
            newOrder.setStatus(JobStatus.EXECUTE);
        } catch (Exception e) {
            throw new IuclidException(IuclidError.IE_3010_IUCLID_JOB_MESSAGE,
                e,
                new String[] { newOrder.getId(), e.getMessage() });
        }
    }

    /**
     * Returns null for an unknown id.
     */
    public Job getJob(IuclidEntityType entityType, String jobId) {
        return this.jobs.get(entityType).get(jobId);
    }

    public Optional<Job> getJobByImportId(IuclidEntityType entityType, String jobImportId) {
        // Linear scan of the type's jobs. If several jobs share an import id, whichever the map
        // yields first is returned.
        return this.jobs.get(entityType).values().stream().filter(j -> j.getImportId().equals(jobImportId)).findFirst();
    }

    public Collection<Job> getJobs(JobsSelector selector) {
        Collection<Job> entityJobs = this.jobs.get(selector.getEntityType()).values();
        // A null parent entity id or file id in the selector matches any value; the session id and
        // IUCLID connection must always match.
        return entityJobs.stream()
            .filter(job -> ((selector.getParentEntityId() == null)
                || job.getParentEntityId().equals(selector.getParentEntityId()))
                && job.getSessionId().equals(selector.getSessionId())
                && ((selector.getFileId() == null) || job.getSource().getFileId().equals(selector.getFileId()))
                && job.getIuclidSettings().equalsConnection(selector.getIuclidSettings()))
            .toList();
    }

    /**
     * Clears all jobs for a given session, file ID and IUCLID connection settings.
     */
    public void clearJobs(JobsSelector selector) {
        // Removes silently: no WebSocket message, no failing of dependents, and no release of
        // queued jobs.
        Collection<Job> jobsToClear = getJobs(selector);
        Map<String, Job> jobMap = this.jobs.get(selector.getEntityType());
        for (Job clearJob : jobsToClear) {
            jobMap.remove(clearJob.getId());
        }
    }

    public void clearJob(IuclidEntityType entityType, String jobId) {
        // Removes the job without failing the jobs that reference it.
        clearJob(entityType, jobId, false);
    }

    /**
     * Does nothing for an unknown id. With failDependentJobs set, every direct or indirect
     * dependent is marked ERROR_EXECUTE and broadcast as UPDATED before the job itself is removed
     * and broadcast as DELETED.
     */
    public void clearJob(IuclidEntityType entityType, String jobId, boolean failDependentJobs) {
        Job deleteJob = this.jobs.get(entityType).get(jobId);
        if (deleteJob != null) {
            if (failDependentJobs) {
                // fail depending jobs with error
                Set<String> dependentJobIds =
                    identifyDependentJobIds(this.jobs.get(entityType).values(), deleteJob.getImportId());
                for (String dependentJobId : dependentJobIds) {
                    Optional<Job> dependentJob = getJobByImportId(entityType, dependentJobId);
                    if (dependentJob.isEmpty()) {
                        continue;
                    }

                    finishJob(dependentJob.get(),
                        JobStatus.ERROR_EXECUTE,
                        new IuclidException(IuclidError.IE_3100_IUCLID_JOB_EXECUTION,
                            new String[] { dependentJob.get().getId(),
                                "Outbound document reference to job <" +
                                    deleteJob.getHeader().getName() +
                                    "> cannot be " +
                                    "resolved anymore, " +
                                    "as it was deleted." }));
                    sendJobWSMessage(dependentJob.get(), JobWSMessageType.UPDATED);
                }
            }

            // finally remove job
            this.jobs.get(entityType).remove(jobId);
            sendJobWSMessage(deleteJob, JobWSMessageType.DELETED);
        }
    }

    /**
     * Sweeps every entity type and removes jobs whose HTTP session no longer exists. It sends no
     * WebSocket messages and does not touch dependents or queued jobs.
     */
    public void clearJobsForInactiveSessions() {
        for (Map<String, Job> entityJobs : this.jobs.values()) {
            List<Job> jobsToClear =
                entityJobs.values()
                    .stream()
                    .filter(job -> !HttpSessionController.exists(job.getSessionId()))
                    .toList();

            if (!jobsToClear.isEmpty()) {
                logger.info("Cleanup " + jobsToClear.size() + " jobs with invalid sessions");
                for (Job clearJob : jobsToClear) {
                    entityJobs.remove(clearJob.getId());
                }
            }
        }
    }

}
