/*
 * Holds the state of one import job: the source lines it came from, the IUCLID connection and
 * session it runs under, the entity JSON to write, the existing items it may match, and its status
 * and error. Both constructors stamp the creation time and copy it into `updated`, and the full
 * constructor also derives the id. Only `setStatus` and `setCreated` move `updated` later on.
 * Getters marked `@XmlTransient` and `@JsonIgnore` are left out of XML and JSON output, so the
 * settings, creation time, source name, source line and entity string are never serialized.
 */
package eu.gartario.esub.iuclid.job;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.gartario.esub.iuclid.client.dto.EntityHeader;
import eu.gartario.esub.iuclid.client.dto.IuclidSettings;
import eu.gartario.esub.iuclid.client.entities.IuclidEntityType;
import eu.gartario.esub.iuclid.exceptions.IuclidError;
import eu.gartario.esub.iuclid.exceptions.IuclidErrorResponse;
import eu.gartario.esub.iuclid.exceptions.IuclidException;
import eu.gartario.esub.iuclid.ext.DocumentExtension;
import eu.gartario.esub.iuclid.io.ImportJobError;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.time.OffsetDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class Job {

    private String id;
    private String importId;
    private String sessionId;
    private IuclidSettings iuclidSettings;
    private OffsetDateTime created;
    /**
     * Epoch milliseconds of the last status change, or of creation if the status has never been
     * set.
     */
    private long updated;

    private EntityHeader header;

    private JobSource source;
    /**
     * A job starts as NEW both in its own status and in its target status (see `targetStatus`).
     */
    private JobStatus status = JobStatus.NEW;
    private IuclidEntityType parentEntityType;
    private String parentEntityId;
    private String entityType;
    /**
     * Starts as an empty mutable set so `addMatchingCandidate` works without a prior
     * `setMatchingCandidates`. A later `setMatchingCandidates` swaps in the caller's set, and a
     * null there makes the next add throw.
     */
    private Set<JobMatchingCandidate> matchingCandidates = new HashSet<>();
    private JobTargetStatus targetStatus = JobTargetStatus.NEW;
    private JsonNode entity;
    private DocumentExtension extension;
    private IuclidErrorResponse error;
    private String demoModeAnnotationId;

    /**
     * No-argument constructor for binding frameworks; it leaves the id and all references null.
     */
    public Job() {
        this.created = OffsetDateTime.now();
        this.updated = created.toInstant().toEpochMilli();
    }

    /**
     * Leaves `parentEntityId` null, so the caller sets it separately for a document that belongs
     * to a parent entity; `entityType` here is a plain string distinct from `parentEntityType`.
     */
    public Job(IuclidEntityType parentEntityType, String importId, String entityId, String sessionId, IuclidSettings iuclidSettings, EntityHeader header, JobSource source,
            String entityType, JsonNode entity, final DocumentExtension extension) {
        // The id is the sum of two `String.hashCode` values, in int arithmetic that wraps on
        // overflow, written in decimal. For example, hashes of 10 and -3 give "7". The same
        // entity, session, server URL, user, file and line always give the same id, and unrelated
        // inputs can still collide. `iuclidSettings` and `source` must be non-null here.
        this.id = String.valueOf((entityId + sessionId + iuclidSettings.getUrl() + iuclidSettings.getUsername()).hashCode() + (source.getFileId() + source.getLineNumber()).hashCode());
        this.importId = importId;
        this.parentEntityType = parentEntityType;
        this.sessionId = sessionId;
        this.iuclidSettings = iuclidSettings;
        this.created = OffsetDateTime.now();
        this.updated = created.toInstant().toEpochMilli();
        this.header = header;
        this.source = source;
        this.entityType = entityType;
        this.entity = entity;
        this.extension = extension;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @XmlTransient
    @JsonIgnore
    public IuclidSettings getIuclidSettings() {
        return iuclidSettings;
    }

    public void setIuclidSettings(IuclidSettings iuclidSettings) {
        this.iuclidSettings = iuclidSettings;
    }

    public void setId(String id) {
        this.id = id;
    }

    @XmlTransient
    @JsonIgnore
    public OffsetDateTime getCreated() {
        return created;
    }

    @XmlTransient
    @JsonIgnore
    public String getSourceName() {
        // Throws if no source has been set.
        return source.getFileName();
    }

    @XmlTransient
    @JsonIgnore
    public int getSourceLine() {
        // Reports the source's first line number, while the id is built from `getLineNumber`.
        return source.getFirstLineNumber();
    }

    public void setCreated(OffsetDateTime created) {
        // Setting the creation time also resets `updated` to that instant, overriding any earlier
        // status-change time.
        this.created = created;
        this.updated = created.toInstant().toEpochMilli();
    }

    public void setStatus(JobStatus status) {
        this.status = status;
        // Uses the current time, not the creation time, so `updated` records when the status last
        // changed.
        this.updated = OffsetDateTime.now().toInstant().toEpochMilli();
    }

    public void setParentEntityType(IuclidEntityType parentEntityType) {
        this.parentEntityType = parentEntityType;
    }

    public void setParentEntityId(String parentEntityId) {
        this.parentEntityId = parentEntityId;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    @XmlTransient
    @JsonIgnore
    public String getEntityAsJsonString() throws JsonProcessingException {
        // A fresh mapper on each call; a null entity serializes to the text "null".
        final ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.writeValueAsString(entity);
    }

    public void setEntity(JsonNode entity) {
        this.entity = entity;
    }

    public void setMatchingCandidates(Set<JobMatchingCandidate> matchingCandidates) {
        this.matchingCandidates = matchingCandidates;
    }

    public void addMatchingCandidate(JobMatchingCandidate matchingCandidate) {
        this.matchingCandidates.add(matchingCandidate);
    }

    public void setTargetStatus(JobTargetStatus targetStatus) {
        this.targetStatus = targetStatus;
    }

    public void setError(IuclidErrorResponse error) {
        this.error = error;
    }

    public void setHeader(EntityHeader header) {
        this.header = header;
    }

    public void setSource(JobSource source) {
        this.source = source;
    }

    public void setDemoModeAnnotationId(String demoModeAnnotationId) {
        this.demoModeAnnotationId = demoModeAnnotationId;
    }

    public void setImportError(List<ImportJobError> importErrors) {
        // Going through `setStatus` also refreshes `updated`.
        this.setStatus(JobStatus.ERROR_IMPORT);
        // The error code depends on the count: zero or one import errors give IE_3200, two or more
        // give IE_3201. For example, three errors give IE_3201 with three details.
        IuclidErrorResponse error = new IuclidException(
                importErrors.size() <= 1 ? IuclidError.IE_3200_IUCLID_JOB_IMPORT_VALIDATION : IuclidError.IE_3201_IUCLID_JOB_IMPORT_VALIDATIONS).getErrorResponse();
        // The details keep the order of `importErrors`, one message per entry.
        error.setDetails(importErrors.stream().map(ImportJobError::getError).toList());
        this.setError(error);
    }

    public String getId() {
        return id;
    }

    public String getImportId() {
        return importId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getUpdated() {
        return updated;
    }

    public EntityHeader getHeader() {
        return header;
    }

    public JobSource getSource() {
        return source;
    }

    public JobStatus getStatus() {
        return status;
    }

    public IuclidEntityType getParentEntityType() {
        return parentEntityType;
    }

    public String getParentEntityId() {
        return parentEntityId;
    }

    public String getEntityType() {
        return entityType;
    }

    public Set<JobMatchingCandidate> getMatchingCandidates() {
        return matchingCandidates;
    }

    public JobTargetStatus getTargetStatus() {
        return targetStatus;
    }

    public JsonNode getEntity() {
        return entity;
    }

    public DocumentExtension getExtension() {
        return extension;
    }

    public IuclidErrorResponse getError() {
        return error;
    }

    public String getDemoModeAnnotationId() {
        return demoModeAnnotationId;
    }

}
