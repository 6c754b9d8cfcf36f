package eu.gartario.esub.iuclid.io.edit;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Target details for pasting IUCLID dossier item.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class PasteEventDetails {
	/** The type of the parent item in which the child is created. */
	private String parentType;
	/** The ID of the parent item in which the child is created. */
	private String parentId;
	/**
	 * If the parentType is DOSSIER_MASTER or POISON_CENTER the documentType can be
	 * provided and the relevant document of the parent will be inserted. Otherwise
	 * can be left empty.
	 */
	private String documentType;
	/**
	 * The documentId of the parent to add the content to document contents. Can be
	 * left empty if the parent is a Section and documentType is set.
	 */
	private String documentId;
	/**
	 * Root json path of the content to specialize (e.g. MethodSection).
	 * <p>
	 * {@code /ReportDocument/MethodSection} OR
	 * {@code /PlatformDocument/Study/MethodSection/0/ApplicantMethod/0}
	 */
	private String path;
	private String field;
	/** Flag indicating if the new content should be added to a multiple array. */
	private boolean multiValue = false;
	private String content;

	/**
	 * With PROPERTY access, JAXB binds the getter/setter pairs below rather than the fields. A
	 * property lacking either accessor is not bound.
	 */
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

	public String getField() {
		return field;
	}

	/**
	 * False unless set, so by default content is not added to a multiple array.
	 */
	public boolean isMultiValue() {
		return multiValue;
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

	/**
	 * Multiple entries are addressed by a numeric index segment after their name, as in
	 * /MethodSection/0.
	 */
	public void setPath(String path) {
		this.path = path;
	}

	public void setField(String field) {
		this.field = field;
	}

	public void setMultiValue(boolean multiValue) {
		this.multiValue = multiValue;
	}

	public void setContent(String content) {
		this.content = content;
	}

}
