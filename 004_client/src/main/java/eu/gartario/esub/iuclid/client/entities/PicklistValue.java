/*
 * One picklist selection. Lombok @Data supplies accessors, equals, hashCode and toString over all
 * four fields, and Jackson skips unknown properties.
 */
package eu.gartario.esub.iuclid.client.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import lombok.Data;

@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PicklistValue {

	private String code;
	private String text;
	private String other;
	private String remarks;

}
