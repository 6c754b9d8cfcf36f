/*
 * JAXB root element carrying two import settings, a file string and a parent entity id; PROPERTY
 * access means binding goes through the getters and setters rather than the fields.
 */
package eu.gartario.esub.iuclid.io;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class ImportSettings {
	
	private String file;
	private String parentEntityId;
	
	public String getFile() {
		return file;
	}
	
	public void setFile(String file) {
		this.file = file;
	}

	public String getParentEntityId() {
		return parentEntityId;
	}

	public void setParentEntityId(String parentEntityId) {
		this.parentEntityId = parentEntityId;
	}
	
}
