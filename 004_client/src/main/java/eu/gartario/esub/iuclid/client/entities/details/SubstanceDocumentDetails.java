/*
 * Pairs a public name with two document representations in a Lombok bean; JAXB marshals these
 * three fields directly as elements of its own root element.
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
public class SubstanceDocumentDetails implements DocumentDetails {

	private String publicName;
	private DocumentRepresentation legalEntityRepresentation;
	private DocumentRepresentation referenceSubstanceRepresentation;
	
}
