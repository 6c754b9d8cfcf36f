/*
 * JAXB-bindable holder of a separator character and a list of ImportLine entries. Binding goes
 * through the getters and setters, and the list starts empty.
 */
package eu.gartario.esub.iuclid.io;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class ImportContent {

	private char separator;
	private List<ImportLine> lines = new ArrayList<>();

	public char getSeparator() {
		return separator;
	}

	public void setSeparator(char separator) {
		this.separator = separator;
	}

	public List<ImportLine> getLines() {
		return lines;
	}

	public void setLines(List<ImportLine> lines) {
		this.lines = lines;
	}

}
