/*
 * Records a document reference met during import: the JSON node holding the field, the field name
 * and content path, its definition node, and the entries added through addEntry. getDefinitionPath
 * converts the content path through DefinitionJsonUtil on each call. getEntries returns the live
 * list, so callers can change it.
 */
package eu.gartario.esub.iuclid.io;

import com.fasterxml.jackson.databind.JsonNode;

import eu.gartario.esub.iuclid.definition.util.DefinitionJsonUtil;

import java.util.ArrayList;
import java.util.List;

public class ImportDocumentReference {

	private JsonNode parentNode;
	private String fieldName;
	private String fieldPath;
	private JsonNode definition;
	private List<ImportDocumentReferenceEntry> entries = new ArrayList<>();
	
	/**
	 * The definition comes before the field path in the parameter list, unlike the field order.
	 */
	public ImportDocumentReference(JsonNode parentNode, String fieldName, JsonNode definition, String fieldPath) {
		super();
		this.parentNode = parentNode;
		this.fieldName = fieldName;
		this.definition = definition;
		this.fieldPath = fieldPath;
	}
	
	public JsonNode getParentNode() {
		return this.parentNode;
	}
	
	public String getDefinitionPath() {
		return DefinitionJsonUtil.convertContentToDefinitionPath(this.fieldPath);
	}
	
	public String getFieldName() {
		return this.fieldName;
	}

	public String getFieldPath() {
		return this.fieldPath;
	}
	
	public JsonNode getDefinition() {
		return definition;
	}
	
	public List<ImportDocumentReferenceEntry> getEntries() {
		return this.entries;
	}
	
	public void addEntry(ImportDocumentReferenceEntry entry) {
		this.entries.add(entry);
	}
	
}
