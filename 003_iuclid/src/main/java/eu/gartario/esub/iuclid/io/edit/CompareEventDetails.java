package eu.gartario.esub.iuclid.io.edit;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Event details locating the document an edit is compared against, given by parent item plus
 * either document type or ID.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CompareEventDetails {
	/** The type of the parent item. */
	private String parentType;
	/** The ID of the parent item. */
	private String parentId;
	/**
	 * If document type for compare cannot be deducted and is known by the event the
	 * documentType can be provided and the documentId will be ignored.
	 */
	private String documentType;
	/**
	 * The Id of the document for compare, only needed if documentType is not set.
	 */
	private String documentId;
}
