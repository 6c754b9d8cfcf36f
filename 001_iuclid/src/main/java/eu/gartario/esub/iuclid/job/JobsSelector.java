/*
 * Holds the criteria for selecting a session's jobs: entity type, session id, settings, and
 * optionally a file id or parent entity id. Each constructor leaves at least one of fileId and
 * parentEntityId null.
 */
package eu.gartario.esub.iuclid.job;

import eu.gartario.esub.iuclid.client.dto.IuclidSettings;
import eu.gartario.esub.iuclid.client.entities.IuclidEntityType;

/**
 * Used to query for jobs per session
 */
public class JobsSelector {

	private IuclidEntityType entityType;
	private String sessionId;
	private IuclidSettings iuclidSettings;
	private String fileId;
	private String parentEntityId;

	public JobsSelector(IuclidEntityType entityType, String sessionId, IuclidSettings iuclidSettings) {
		this(entityType, sessionId, iuclidSettings, null);
	}
	/**
	 * Delegates with a null file id, then sets the parent id, so a selector built this way filters
	 * by parent entity but never by file.
	 */
	public JobsSelector(IuclidEntityType entityType, String parentEntityId, String sessionId, IuclidSettings iuclidSettings) {
		this(entityType, sessionId, iuclidSettings, null);
		this.parentEntityId = parentEntityId;
	}

	public JobsSelector(IuclidEntityType entityType, String sessionId, IuclidSettings iuclidSettings, String fileId) {
		this.entityType = entityType;
		this.sessionId = sessionId;
		this.iuclidSettings = iuclidSettings;
		this.fileId = fileId;
	}

	public IuclidEntityType getEntityType() {
		return entityType;
	}
	public String getParentEntityId() {
		return parentEntityId;
	}
	public String getSessionId() {
		return sessionId;
	}

	public IuclidSettings getIuclidSettings() {
		return iuclidSettings;
	}

	public String getFileId() {
		return fileId;
	}
}
