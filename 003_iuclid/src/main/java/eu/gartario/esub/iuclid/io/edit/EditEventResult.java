/*
 * Carries the result of an edit event: the event details and the resulting document envelope as a
 * Jackson array, bound through JAXB property access.
 */
package eu.gartario.esub.iuclid.io.edit;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class EditEventResult {
	/** Details of the edit event. */
	private EditEventDetails details;
	/** Resulting document expanded content. */
	private ArrayNode envelope = new ObjectMapper().createArrayNode();

	public EditEventDetails getDetails() {
		return details;
	}

	public void setDetails(EditEventDetails details) {
		this.details = details;
	}

	/**
	 * Starts as an empty array, so it is non-null unless a caller sets null.
	 */
	public ArrayNode getEnvelope() {
		return envelope;
	}

	public void setEnvelope(ArrayNode envelope) {
		this.envelope = envelope;
	}

}
