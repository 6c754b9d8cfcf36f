/*
 * Holds one document representation as DocumentDetails; Lombok supplies accessors and equality,
 * while JAXB binds the field directly.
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
public class TemplateDocumentDetails implements DocumentDetails {

	private DocumentRepresentation legalEntityRepresentation;
	
}
