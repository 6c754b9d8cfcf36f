/*
 * Holds literature reference details as a mutable bean; Lombok generates accessors, equals and
 * hashCode over every field, and JAXB binds each field straight to an XML element.
 */
package eu.gartario.esub.iuclid.client.entities.details;

import eu.gartario.esub.iuclid.client.entities.PicklistValue;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import lombok.Data;

@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class LiteratureDocumentDetails implements DocumentDetails {
	
	private String author;
	/**
	 * Boxed, so a missing year stays null instead of defaulting to zero.
	 */
	private Integer referenceYear;
	private String source;
	private String testLab;
	private String reportNo;
	private String companyOwner;
	private String companyOwnerStudyNo;
	private String reportDate;
	private PicklistValue literatureType;
	
}
