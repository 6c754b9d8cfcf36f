/*
 * Carries one document representation as DocumentDetails; Lombok builds accessors, and JAXB
 * marshals the field directly under this root element.
 */
package eu.gartario.esub.iuclid.client.entities.details;

import eu.gartario.esub.iuclid.client.entities.DocumentRepresentation;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import lombok.Data;

@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class MixtureDocumentDetails implements DocumentDetails {

	private DocumentRepresentation legalEntityRepresentation;
	
}
