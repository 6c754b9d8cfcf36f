/*
 * Bundles the export data for one document type: its header, the block reference types and JSON
 * content given to the constructor, plus a set of document references that starts empty and is
 * filled through its getter.
 */
package eu.gartario.esub.iuclid.io.xml;

import com.fasterxml.jackson.databind.JsonNode;

import eu.gartario.esub.iuclid.DocumentDefinition;
import eu.gartario.esub.iuclid.client.entities.DocumentHeader;
import eu.gartario.esub.iuclid.io.CommonExportTypeData;
import eu.gartario.esub.iuclid.io.ExportDocumentReference;

import java.util.HashSet;
import java.util.Set;

/**
 * Contains additional information from IUCLID about the type of a document.
 */
public class XmlExportTypeData extends CommonExportTypeData {
	DocumentHeader docHeader;
	Set<String> blockRefTypes;
	/**
	 * Created here rather than passed in, and the getter returns this same set, so callers add
	 * references to it directly.
	 */
	Set<ExportDocumentReference> docReferences = new HashSet<>();
	JsonNode content;
	public XmlExportTypeData(DocumentHeader docHeader, DocumentDefinition typeDefinition, String name, Set<String> blockRefTypes, JsonNode content) {
		super(typeDefinition, name, null);
		
		this.docHeader = docHeader;
		// Stored as passed, without copying.
		this.blockRefTypes = blockRefTypes;
		this.content = content;
	}
	
	public DocumentHeader getDocHeader() {
		return docHeader;
	}
	public Set<String> getBlockRefTypes() {
		return blockRefTypes;
	}

	public Set<ExportDocumentReference> getDocumentReferences() {
		return docReferences;
	}

	public JsonNode getContent() {
		return content;
	}
}
