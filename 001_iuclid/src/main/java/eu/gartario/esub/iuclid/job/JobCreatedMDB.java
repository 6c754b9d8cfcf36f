/*
 * Takes job messages from a JMS queue and carries out each job against the IUCLID server. For each
 * message it loads the job through `jobCtrl` and drops it if the job or its HTTP session is gone.
 * It then gets a client for the job's settings and reads the item definition. From there it either
 * updates or merges the existing item picked as the selected matching candidate, or creates a new
 * item. In the job's entity copy, attachment placeholders are replaced by attachment keys, and on
 * update an existing attachment is reused when its MD5 matches. Writes to IUCLID run under locks
 * from `jobCtrl`, and each outcome goes back through `jobCtrl.updateJob`: either a status with an
 * entity id, or an `IuclidException`.
 */
package eu.gartario.esub.iuclid.job;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import eu.gartario.esub.iuclid.client.IuclidClient;
import eu.gartario.esub.iuclid.client.dto.AttachmentInfo;
import eu.gartario.esub.iuclid.client.entities.Attachment;
import eu.gartario.esub.iuclid.client.entities.DocumentEnvelope;
import eu.gartario.esub.iuclid.client.entities.DocumentSource;
import eu.gartario.esub.iuclid.client.entities.IuclidEntityType;
import eu.gartario.esub.iuclid.client.entities.IuclidItemType;
import eu.gartario.esub.iuclid.client.util.ParseUtil;
import eu.gartario.esub.iuclid.definition.util.DefinitionJsonUtil;
import eu.gartario.esub.iuclid.exceptions.IuclidClientException;
import eu.gartario.esub.iuclid.exceptions.IuclidError;
import eu.gartario.esub.iuclid.exceptions.IuclidException;
import eu.gartario.esub.iuclid.ext.DocumentContentDetails;
import eu.gartario.esub.iuclid.io.AttachmentsByDefinition;
import eu.gartario.esub.iuclid.io.AttachmentsField;
import eu.gartario.esub.iuclid.io.util.BlockRefPostprocessor;
import eu.gartario.esub.iuclid.io.util.DocumentMerger;
import eu.gartario.esub.iuclid.io.util.DocumentTraverseUtil;
import eu.gartario.esub.iuclid.job.lock.ClosableJobLock;
import eu.gartario.esub.iuclid.util.HttpSessionController;
import eu.gartario.esub.iuclid.util.IuclidClientPool;
import eu.gartario.esub.iuclid.util.JobLogger;

import jakarta.annotation.Resource;
import jakarta.ejb.ActivationConfigProperty;
import jakarta.ejb.MessageDriven;
import jakarta.ejb.MessageDrivenContext;
import jakarta.inject.Inject;
import jakarta.jms.Message;
import jakarta.jms.MessageListener;
import jakarta.jms.ObjectMessage;
import jakarta.transaction.Transactional;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * `maxSession` caps the number of sessions consuming this queue at once at five.
 */
@MessageDriven(activationConfig = {
        @ActivationConfigProperty(propertyName = "destination", propertyValue = "java:/jms/queue/iuclid-job-created-queue"),
        @ActivationConfigProperty(propertyName = "destinationType", propertyValue = "jakarta.jms.Queue"),
        @ActivationConfigProperty(propertyName = "maxSession", propertyValue = "5")
})
public class JobCreatedMDB implements MessageListener {

    private static final Logger LOGGER = Logger.getLogger(JobCreatedMDB.class);

    @Resource
    protected MessageDrivenContext context;

    @Inject
    private IuclidClientPool iuclidClientPool;

    @Inject
    private IuclidJobController jobCtrl;

    @Inject
    private JobLogger jobLogger;

    @Override
    @Transactional
    public void onMessage(Message message) {
        // Declared outside the try so the catch can record the failure against the job. If the
        // failure comes before the cast, it is only logged.
        JobMessage jobMsg = null;
        try {
            if (message instanceof ObjectMessage objectMessage) {
                Object object = objectMessage.getObject();
                if (object instanceof JobMessage) {
                    jobMsg = (JobMessage) object;
                    // `runJob` records most failures on the job itself and returns; only
                    // exceptions escaping it reach the catch below. Other message or payload types
                    // are logged and dropped.
                    runJob(jobMsg.getType(), jobMsg.getId());
                } else {
                    LOGGER.warn("Received JobMessage with wrong object type: " + object.getClass().getName());
                }
            } else {
                LOGGER.warn("Received JobMessage of wrong type: " + message.getClass().getName());
            }
        } catch (Exception e) {
            LOGGER.error("Error Receiving JobMessage", e);
            if (jobMsg != null)
                setJobError(jobMsg.getType(), jobMsg.getId(), new IuclidException(IuclidError.IE_3100_IUCLID_JOB_EXECUTION, e, new String[] { jobMsg.getId(), e.getMessage() }));
        }
    }

    private void runJob(IuclidEntityType entityType, String jobId) {
        // Null means the job was removed after the message was queued.
        Job job = jobCtrl.getJob(entityType, jobId);
        if (job == null) {
            return; // job no longer exists
        }

        // A job whose HTTP session has ended is removed, not run or marked failed.
        if (!HttpSessionController.exists(job.getSessionId())) {
            jobCtrl.clearJob(entityType, jobId);
            return; // jobs that no longer have a session are cleared
        }

        Path importFilePath = job.getSource().getAbsoluteFilePath();
        // The log line uses `getLineNumber`, the same value that feeds the job id.
        jobLogger.log(importFilePath, "Executing job for <" + job.getHeader().getIdentifier() + "> (lines " + job.getSource().getLineNumber() + ")");

        // The pool is looked up by the job's settings, and a null result ends the job with a
        // session error.
        IuclidClient iuclidClient = iuclidClientPool.get(job.getIuclidSettings());
        if (iuclidClient == null) {
            // no client for the session -> job cannot continue
            setJobError(entityType, jobId, new IuclidException(IuclidError.IE_3300_IUCLID_SESSION));
            return;
        }

        ObjectMapper objectMapper = new ObjectMapper();
        JsonNode entityDefinition = null;
        Map<String, JsonNode> attachmentDefinitions = null;
        Optional<JobMatchingCandidate> matchingCandidate = Optional.empty();
        try {
            // The definition for the header's type drives all attachment handling. The attachment
            // definitions taken from it are used to find attachment fields in both the existing
            // and the new entity.
            entityDefinition =  objectMapper.readTree(iuclidClient.getItemDefinition(job.getHeader().getType()));
            attachmentDefinitions = DefinitionJsonUtil.getAttachmentDefinitions(entityDefinition);

            // an update or merge job needs a selected matching candidate
            if (JobTargetStatus.UPDATE.equals(job.getTargetStatus()) || JobTargetStatus.MERGE.equals(job.getTargetStatus())) {
                // Takes the first selected candidate the set yields. With several selected, which
                // one wins depends on the set's iteration order.
                matchingCandidate = job.getMatchingCandidates().stream()
                        .filter(JobMatchingCandidate::isSelected)
                        .findFirst();

                if (matchingCandidate.isEmpty()) {
                    setJobError(entityType, jobId, new IuclidException(IuclidError.IE_3100_IUCLID_JOB_EXECUTION,
                            new String[] { jobId, "No matching candidate selected, but target status is: " + job.getTargetStatus() }));
                    return;
                }
            }
        } catch (Exception ex) {
            setJobError(entityType, jobId, new IuclidException(IuclidError.IE_3100_IUCLID_JOB_EXECUTION, ex, new String[] { jobId, ex.getMessage() }));
            return;
        }

        // Overwritten on every path that reaches `updateJob`; every error path returns before
        // that.
        JobStatus updatedStatus = JobStatus.NEW;
        String entityId = null;

        // Only UPDATE and MERGE fill `matchingCandidate`, so any other target status takes the
        // create branch even when candidates exist.
        if (matchingCandidate.isPresent()) { // an existing document was found
            try {
                entityId = matchingCandidate.get().getId();

                DocumentEnvelope existingEntityEnvelope = null;
                // With a parent id, the candidate id names a document inside that parent entity;
                // otherwise it names an entity of `parentEntityType` itself.
                if (job.getParentEntityId() != null) {
                    existingEntityEnvelope = iuclidClient.getEntityDocumentEnvelope(job.getParentEntityType(), job.getParentEntityId(),
                            job.getHeader().getType(), entityId);
                } else {
                    existingEntityEnvelope = iuclidClient.getEntityEnvelope(job.getParentEntityType(), entityId);
                }
                JsonNode existingEntity = objectMapper.readTree(existingEntityEnvelope.getBody());

                // get attachment md5s from existing entity (field[attachmentId])
                List<AttachmentsByDefinition> attachmentsByDefinitions = DocumentTraverseUtil.getAttachmentsByDefinitions(attachmentDefinitions, existingEntity);
                // Collects attachment ids from both single and multiple attachment fields of the
                // existing item.
                List<String> existingAttachmentIds = new ArrayList<>();
                for (AttachmentsByDefinition attachmentByDefinition : attachmentsByDefinitions) {
                    for (AttachmentsField attField : attachmentByDefinition.getFields()) {
                        if (attachmentByDefinition.isMultiple()) {
                            for (JsonNode att : attField.getAttachments()) {
                                existingAttachmentIds.add(att.textValue());
                            }
                        } else {
                            existingAttachmentIds.add(attField.getSingleAttachment().textValue());
                        }
                    }
                }
                Map<String, String> existingAttachmentsByMd5 = new HashMap<>(); // md5 -> attachmentId
                // One `getAttachmentInfo` call per existing attachment id. Keys are upper-case
                // MD5s so they match the upper-cased lookup in `getOrCreateAttachment`, and for
                // duplicate MD5s the last key wins.
                for (String exAttId : existingAttachmentIds) {
                    AttachmentInfo exAttInfo = iuclidClient.getAttachmentInfo(exAttId);
                    existingAttachmentsByMd5.put(exAttInfo.getMd5().toUpperCase(), exAttInfo.getKey());
                }

                // replace attachment placeholders in source entity with actual attachment IDs (field[attachmentId])
                JsonNode jobEntity = job.getEntity().deepCopy();
                // The job's stored entity stays untouched; placeholders are replaced in the deep
                // copy, which later replaces it through `setEntity`.
                attachmentsByDefinitions = DocumentTraverseUtil.getAttachmentsByDefinitions(attachmentDefinitions, jobEntity);
                for (AttachmentsByDefinition attachmentByDefinition : attachmentsByDefinitions) {
                    for (AttachmentsField attField : attachmentByDefinition.getFields()) {
                        if (attachmentByDefinition.isMultiple()) {
                            // A fresh array replaces the field, keeping the order of the
                            // placeholders.
                            ArrayNode attList = attField.getParent().arrayNode();
                            for (JsonNode att : attField.getAttachments()) {
                                attList.add(attField.getParent().textNode(getOrCreateAttachment(iuclidClient, importFilePath, job.getExtension().getDetails(), att, existingAttachmentsByMd5)));
                            }
                            attField.getParent().set(attachmentByDefinition.getName(), attList);
                        } else {
                            attField.getParent().set(attachmentByDefinition.getName(),
                                    attField.getParent().textNode(getOrCreateAttachment(iuclidClient, importFilePath, job.getExtension().getDetails(), attField.getSingleAttachment(),
                                            existingAttachmentsByMd5)));
                        }
                    }
                }

                // prepare existing document to compare with update:
                // - remove uuids from block elements
                ParseUtil.removeFieldsByName(existingEntity, "uuid", DefinitionJsonUtil.getBlockRefTypesInDefinition(entityDefinition));

                // - for merging: merge existing doc's elements into new doc body
                if (JobTargetStatus.MERGE.equals(job.getTargetStatus())) {
                    // The merge runs after uuids are removed from the existing item, so the merged
                    // body carries none of them.
                    jobEntity = DocumentMerger.merge(entityDefinition, existingEntity, jobEntity);
                }

                // The comparison is on JSON trees. NOCHANGE needs an equal body, and for a
                // document inside a parent it also needs an unchanged name; for a top-level entity
                // the name is not compared.
                if (existingEntity.equals(jobEntity)
                        && (job.getParentEntityId() == null || !hasDocumentNameChanged(existingEntityEnvelope.getHeader().getName(), job.getHeader().getName()))) {
                    // The processed copy is stored, so the job holds real attachment keys even
                    // when nothing was written.
                    job.setEntity(jobEntity);
                    updatedStatus = JobStatus.NOCHANGE;
                } else {
                    JsonNode updatedEntityNode;
                    if (job.getParentEntityId() != null) {
                        // The lock covers only the write; the read-back below runs after it is
                        // released.
                        try (ClosableJobLock lock = jobCtrl.getLock(job.getParentEntityId())) {
                            iuclidClient.updateEntityDocument(job.getParentEntityType(), job.getParentEntityId(), job.getHeader().getType(), entityId, job.getHeader().getName(),
                                    jobEntity);
                        }
                        // Reads the document back so the job stores what the server now holds, not
                        // what was sent.
                        String updatedEntityStr = iuclidClient.getEntityDocument(job.getParentEntityType(), job.getParentEntityId(), job.getHeader().getType(), entityId);
                        updatedEntityNode = objectMapper.readTree(updatedEntityStr);

                        // The postprocessor gets both the body sent and the body returned, and its
                        // result is what the job keeps.
                        BlockRefPostprocessor postprocessor = new BlockRefPostprocessor(entityDefinition, iuclidClient);
                        updatedEntityNode = postprocessor.postprocessDocument(job.getParentEntityType(), job.getParentEntityId(), job.getHeader().getType(), entityId,
                                job.getHeader().getName(), jobEntity, updatedEntityNode);
                    } else {
                        try (ClosableJobLock lock = jobCtrl.getLock(entityId)) {
                            iuclidClient.updateEntity(job.getParentEntityType(), entityId, jobEntity);
                        }
                        String updatedEntityStr = iuclidClient.getEntity(job.getParentEntityType(), entityId);
                        updatedEntityNode = objectMapper.readTree(updatedEntityStr);

                        BlockRefPostprocessor postprocessor = new BlockRefPostprocessor(entityDefinition, iuclidClient);
                        updatedEntityNode = postprocessor.postprocessEntity(job.getParentEntityType(), entityId, jobEntity, updatedEntityNode);
                    }

                    job.setEntity(updatedEntityNode);
                    updatedStatus = JobStatus.UPDATED;
                }
            } catch (Exception ex) {
                setJobError(entityType, jobId, new IuclidException(IuclidError.IE_3100_IUCLID_JOB_EXECUTION, ex, new String[] { jobId, ex.getMessage() }));
                return;
            }
        } else { // no existing document was found -> create new
            try {
                // Deep copy, as in the update branch, so the stored entity changes only through
                // `setEntity` below.
                JsonNode jobEntity = job.getEntity().deepCopy();
                // replace attachment placeholders in source entity with actual attachment IDs (field[attachmentId])
                List<AttachmentsByDefinition> attachmentsByDefinitions = DocumentTraverseUtil.getAttachmentsByDefinitions(attachmentDefinitions, jobEntity);
                for (AttachmentsByDefinition attachmentByDefinition : attachmentsByDefinitions) {
                    for (AttachmentsField attField : attachmentByDefinition.getFields()) {
                        if (attachmentByDefinition.isMultiple()) {
                            ArrayNode attList = attField.getParent().arrayNode();
                            for (JsonNode att : attField.getAttachments()) {
                                // An empty MD5 map on every call means no attachment is reused. A
                                // placeholder with no "file" therefore ends in an exception and
                                // the job fails.
                                attList.add(getOrCreateAttachment(iuclidClient, importFilePath, job.getExtension().getDetails(), att, new HashMap<>()));
                            }
                            attField.getParent().set(attachmentByDefinition.getName(), attList);
                        } else {
                            attField.getParent().set(attachmentByDefinition.getName(),
                                    attField.getParent().textNode(getOrCreateAttachment(iuclidClient, importFilePath, job.getExtension().getDetails(), attField.getSingleAttachment(),
                                            new HashMap<>())));
                        }
                    }
                }

                DocumentSource createdSource = null;
                String newEntity = null;
                if (job.getParentEntityId() != null) {
                    try (ClosableJobLock lock = jobCtrl.getLock(job.getParentEntityId())) {
                        createdSource = iuclidClient.createEntityDocument(job.getParentEntityType(), job.getParentEntityId(), job.getHeader().getType(), job.getHeader().getName(),
                                jobEntity);
                    }
                    // Reads the created document back after the lock is released, so the job
                    // stores the server's version.
                    newEntity = iuclidClient.getEntityDocument(job.getParentEntityType(), job.getParentEntityId(), job.getHeader().getType(), createdSource.getId());
                } else {
                    // The top-level entity is created and read back without taking a lock.
                    createdSource = iuclidClient.createEntity(job.getParentEntityType(), null, jobEntity);
                    newEntity = iuclidClient.getEntity(job.getParentEntityType(), createdSource.getId());
                }

                job.setEntity(objectMapper.readTree(newEntity));

                // link annotation if this is a demomode job
                if (job.getDemoModeAnnotationId() != null) {
                    // The lock is keyed by the annotation id, since many jobs can link to the same
                    // annotation.
                    try (ClosableJobLock lock = jobCtrl.getLock(job.getDemoModeAnnotationId())) {
                        if (job.getParentEntityId() != null) {
                            iuclidClient.linkAnnotationToDocument(job.getDemoModeAnnotationId(), job.getParentEntityType(), job.getParentEntityId(), job.getHeader().getType(),
                                    createdSource.getId());
                        } else {
                            iuclidClient.linkAnnotationToEntity(job.getDemoModeAnnotationId(), job.getParentEntityType(), createdSource.getId());
                        }
                    }
                }

                // A failure while linking still reaches the catch below and marks the job as
                // failed, although the item already exists on the server.
                entityId = createdSource.getId();
                updatedStatus = JobStatus.CREATED;
            } catch (Exception ex) {
                setJobError(entityType, jobId, new IuclidException(IuclidError.IE_3100_IUCLID_JOB_EXECUTION, ex, new String[] { jobId, ex.getMessage() }));
                return;
            }
        }

        // Reached only on success, carrying CREATED, UPDATED or NOCHANGE and the created or
        // matched id.
        jobCtrl.updateJob(job.getParentEntityType(), job.getId(), updatedStatus, entityId);
    }

    // Two empty names, null or "", count as unchanged; otherwise any difference counts. For
    // example, (null, "") gives false and ("A", null) gives true.
    private boolean hasDocumentNameChanged(String existingName, String changedName) {
        return !(StringUtils.isEmpty(existingName) && StringUtils.isEmpty(changedName)) && !Objects.equals(existingName, changedName);
    }

    // Returns the attachment key to write in place of one placeholder. A file given in the node is
    // uploaded unless its MD5 matches an existing attachment; with no file, only an MD5 match is
    // accepted.
    private String getOrCreateAttachment(IuclidClient iuclidClient, Path importFilePath, DocumentContentDetails details, JsonNode attNode, Map<String, String> existingAttachmentsByMd5)
            throws IuclidClientException {
        // A text node naming an entry in the details is replaced by the node stored there, which
        // is expected to be a JSON node.
        if (attNode.isTextual() && details.containsKey(IuclidItemType.Attachment, attNode.asText())) {
            attNode = (JsonNode) ((Map<?, ?>) details.get(IuclidItemType.Attachment.getName())).get(attNode.asText());
        }
        // Upper-cased so it matches the keys of `existingAttachmentsByMd5`.
        String md5 = attNode.hasNonNull("md5") ? attNode.get("md5").asText().toUpperCase() : null;

        // Files resolve against the import file's folder, or for a ".ief.zip" import against a
        // sibling folder named after it. For example, /imp/a.ief.zip resolves against
        // /imp/a.ief.zip.ext.
        Path baseFilePath = importFilePath.getParent();
        // for ZIP imports, assume a sub folder ({file}.ext)
        if (importFilePath.getFileName().toString().endsWith(".ief.zip")) {
            baseFilePath = baseFilePath.resolve(importFilePath.getFileName().toString().replace(".ief.zip", ".ief.zip.ext"));
        }

        if (attNode.has("file")) {
            String file = attNode.get("file").asText();
            Path normalizedBasePath = baseFilePath.normalize();
            Path filePath = normalizedBasePath.resolve(file).normalize();
            // Both paths are normalized before the check, so a name like "../x.pdf" that leaves
            // the base folder is rejected.
            if (!filePath.startsWith(normalizedBasePath)) {
                throw new IllegalArgumentException("Attachment file is outside of the import folder: " + file);
            }
            if (!Files.exists(filePath)) {
                throw new IllegalArgumentException("Attachment file does not exist: " + filePath);
            }

            // An existing attachment is reused only when the node carries an MD5 that the map
            // knows; otherwise the file is uploaded as a new attachment.
            if (md5 != null && existingAttachmentsByMd5.containsKey(md5)) {
                return existingAttachmentsByMd5.get(md5);
            }

            Attachment att = iuclidClient.createAttachment(filePath);
            return att.getKey();

        } else if (existingAttachmentsByMd5.containsKey(md5)) {
            // With no file, the MD5 must already be known. A null MD5 finds nothing and leads to
            // the exception, whose message then shows "null".
            return existingAttachmentsByMd5.get(md5);
        } else {
            throw new IllegalArgumentException("No existing attachment with given MD5 found: " + md5);
        }
    }

    private void setJobError(IuclidEntityType entityType, String jobId, IuclidException exception) {
        // Stores the exception on the job through the controller, which ends the job's run.
        jobCtrl.updateJob(entityType, jobId, exception);
    }
}
