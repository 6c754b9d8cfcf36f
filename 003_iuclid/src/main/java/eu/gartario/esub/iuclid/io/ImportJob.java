/*
 * Collects the state of one import unit: where it came from (archive and file paths, source line
 * numbers), what it targets (entity type, identifier, originId, iuclidId, comment, action), its
 * JSON payload and the problems found. Processing errors go into an error list, while content
 * violations are kept in a separate DocumentExtension, so hasErrors and hasViolationErrors answer
 * different questions. getAsHeader turns the entity type and identifier into a DocumentHeader.
 */
package eu.gartario.esub.iuclid.io;

import com.fasterxml.jackson.databind.node.ObjectNode;

import eu.gartario.esub.iuclid.client.entities.DocumentHeader;
import eu.gartario.esub.iuclid.ext.DocumentExtension;
import eu.gartario.esub.iuclid.ext.DocumentViolation;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ImportJob {
	
	/**
	 * Random UUID fixed at construction, so two jobs built for the same entity type still have
	 * different ids.
	 */
	private final String id;
	
	private Path archiveFilePath;
	private Path filePath;
	
	private String entityType;
	private String identifier;
	private String originId;
	private String iuclidId;
	private String comment;
	private ImportActionTypes action;
	
	private ObjectNode json;
	/**
	 * Source line numbers that fed this job, appended in call order; duplicates are not filtered.
	 */
	private final List<Integer> lineNumbers = new ArrayList<>();
	
	/**
	 * Holds ImportJobError entries; a plain string passed to addError becomes a FATAL error.
	 */
	private final List<ImportJobError> errors = new ArrayList<>();
	/**
	 * Created with the job and never replaced, so violations added through addViolation and those
	 * read through getExtension are the same instance.
	 */
	private final DocumentExtension extension = new DocumentExtension();
	
	public ImportJob(String entityType) {
		this.id = UUID.randomUUID().toString();
		this.entityType = entityType;
	}
	
	public void addLineNumber(int lineNumber) {
		lineNumbers.add(lineNumber);
	}
	
	public void addError(String error) {
		this.addError(new ImportJobError(error));
	}
	
	public void addError(ImportJobError error) {
		this.errors.add(error);
	}
	
	/**
	 * Looks only at the error list; violations recorded in the extension do not count here.
	 */
	public boolean hasErrors() {
		return !this.errors.isEmpty();
	}
	
	/**
	 * Delegates to the extension's violation collection and ignores the error list.
	 */
	public boolean hasViolationErrors() {
		return this.extension.getViolations().hasErrors();
	}
	
	public void addViolation(String path, DocumentViolation violation) {
		this.extension.addViolation(path, violation);
	}
	
	/**
	 * Builds a fresh header on each call, with its definition taken from entityType and its name
	 * from identifier; if identifier was never set, the name is null.
	 */
	public DocumentHeader getAsHeader() {
		DocumentHeader header = new DocumentHeader();
		header.setDefinition(this.entityType);
		header.setName(this.identifier);
		return header;
	}

	public String getId() {
		return id;
	}

	public Path getArchiveFilePath() {
		return archiveFilePath;
	}

	public Path getFilePath() {
		return filePath;
	}

	public String getEntityType() {
		return entityType;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getOriginId() {
		return originId;
	}

	public String getIuclidId() {
		return iuclidId;
	}

	public String getComment() {
		return comment;
	}

	public ImportActionTypes getAction() {
		return action;
	}

	public ObjectNode getJson() {
		return json;
	}

	/**
	 * Returns the internal list itself, so changes made through it affect the job.
	 */
	public List<Integer> getLineNumbers() {
		return lineNumbers;
	}

	/**
	 * Like getLineNumbers, this hands out the live list rather than a copy.
	 */
	public List<ImportJobError> getErrors() {
		return errors;
	}

	public DocumentExtension getExtension() {
		return extension;
	}

	public void setArchiveFilePath(Path archiveFilePath) {
		this.archiveFilePath = archiveFilePath;
	}

	public void setFilePath(Path filePath) {
		this.filePath = filePath;
	}

	public void setEntityType(String entityType) {
		this.entityType = entityType;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public void setOriginId(String originId) {
		this.originId = originId;
	}

	public void setIuclidId(String iuclidId) {
		this.iuclidId = iuclidId;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setAction(ImportActionTypes action) {
		this.action = action;
	}

	public void setJson(ObjectNode json) {
		this.json = json;
	}
	
}
