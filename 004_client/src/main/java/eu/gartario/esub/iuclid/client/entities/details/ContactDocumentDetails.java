/*
 * Details of a contact document, one of the DocumentDetails kinds a representation can carry.
 * @Data gives accessors and field-based equality.
 */
package eu.gartario.esub.iuclid.client.entities.details;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import eu.gartario.esub.iuclid.client.entities.PicklistValue;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import lombok.Data;

@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ContactDocumentDetails implements DocumentDetails {

	private String organisation;
	private String firstName;
	private String lastName;
	private String email;
	private String city;
	/**
	 * The country is a picklist selection, so a code and its text travel together.
	 */
	private PicklistValue country;

}
