/*
 * Holds site location data and one document representation; Lombok generates accessors, and JAXB
 * maps each field to an element by direct field access.
 */
package eu.gartario.esub.iuclid.client.entities.details;

import eu.gartario.esub.iuclid.client.entities.DocumentRepresentation;
import eu.gartario.esub.iuclid.client.entities.PicklistValue;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import lombok.Data;

@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SiteDocumentDetails implements DocumentDetails {

	private String city;
	/**
	 * Unlike city, the country is a picklist value rather than free text.
	 */
	private PicklistValue country;
	private DocumentRepresentation legalEntityRepresentation;
	
}
