package eu.gartario.esub.iuclid.io.edit;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Target details for editing one entry of an IUCLID document.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class EditEventDetails {
	/** The type of the parent item of the document. */
	private String parentType;
	/** The ID of the parent item of the document. */
	private String parentId;
	private String documentType;
	private String documentId;
	/** Dotted content path of the edited entry, e.g. {@code ResultsAndDiscussion.Density}. */
	private String path;
	private String content;

	public String getParentType() {
		return parentType;
	}

	public String getParentId() {
		return parentId;
	}

	public String getDocumentType() {
		return documentType;
	}

	public String getDocumentId() {
		return documentId;
	}

	public String getPath() {
		return path;
	}

	public String getContent() {
		return content;
	}

	public void setParentType(String parentType) {
		this.parentType = parentType;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public void setDocumentType(String documentType) {
		this.documentType = documentType;
	}

	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setContent(String content) {
		this.content = content;
	}

}
