package eu.gartario.esub.iuclid.client.dto;

import eu.gartario.esub.iuclid.client.entities.WorkingContextDefinition;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A working context file: its file name, the working context definition it is based on and the
 * working context itself.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class WorkingContextAdmin {

	private String filename;
	private WorkingContextDefinition definition;
	private WorkingContext context;

}
