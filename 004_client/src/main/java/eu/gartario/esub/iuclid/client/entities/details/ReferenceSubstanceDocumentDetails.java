/*
 * Groups reference substance identifiers, all plain strings, into a Lombok bean that JAXB marshals
 * field by field, leaving out any element whose field is null.
 */
package eu.gartario.esub.iuclid.client.entities.details;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import lombok.Data;

@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ReferenceSubstanceDocumentDetails implements DocumentDetails {

	private String inventoryName;
	private String nameInInventory;
	private String iupacName;
	private String casNumber;
	private String casName;
	private String numberInInventory;
	private String inventoryCode;
	
}
