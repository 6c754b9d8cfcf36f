/*
 * A serializable holder for a single name, with a mutable JAXB-friendly form and a small builder
 * that produces a finished instance in one call.
 */
package eu.gartario.esub.iuclid.client.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class NameInfo {

	private String name;

	public static NameInfoBuilder builder() {
		return new NameInfoBuilder();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The no-argument constructor is what JAXB uses to create an instance before filling the
	 * field.
	 */
	public NameInfo() {
	}

	public NameInfo(String name) {
		this.name = name;
	}

	/**
	 * Collects the name and passes it to the one-argument constructor; an unset name builds an
	 * instance whose name is null.
	 */
	public static class NameInfoBuilder {
		private String name;

		NameInfoBuilder() {
		}

		public NameInfoBuilder name(String name) {
			this.name = name;
			return this;
		}

		public NameInfo build() {
			return new NameInfo(name);
		}

		@Override
		public String toString() {
			return "NameInfo.NameInfoBuilder(name=" + name + ")";
		}
	}
}
