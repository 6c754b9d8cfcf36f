/*
 * Carries the outcome of a paste back to the caller: the request details, the pasted field names,
 * the pasted JSON and the document extension from the import. Envelope and extension start
 * non-null, so paste can add to the envelope directly.
 */
package eu.gartario.esub.iuclid.io.edit;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import eu.gartario.esub.iuclid.ext.DocumentExtension;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class PasteEventResult {
	private PasteEventDetails details;
	private String[] columnNames;
	/**
	 * paste adds exactly one node to this array: the content at the pasted path.
	 */
	private ArrayNode envelope = (new ObjectMapper()).createArrayNode();
	/**
	 * The extension is marked to be left out of XML and JSON output, on the field and on its
	 * setter.
	 */
	@XmlTransient
	@JsonIgnore
	private DocumentExtension extension = new DocumentExtension();

	public PasteEventDetails getDetails() {
		return details;
	}

	public void setDetails(PasteEventDetails details) {
		this.details = details;
	}

	public String[] getColumnNames() {
		return this.columnNames;
	}

	public void setColumnNames(String[] columnNames) {
		this.columnNames = columnNames;
	}

	public ArrayNode getEnvelope() {
		return this.envelope;
	}

	public void setEnvelope(ArrayNode envelope) {
		this.envelope = envelope;
	}

	public DocumentExtension getExtension() {
		return extension;
	}

	@JsonIgnore
	public void setExtension(DocumentExtension extension) {
		this.extension = extension;
	}
}
