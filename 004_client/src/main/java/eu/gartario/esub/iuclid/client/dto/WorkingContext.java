/*
 * Describes the part of an IUCLID table of contents a user is working in: title, code, entity type
 * and the source tree node, plus a flag and name for a custom view. It is a mutable bean for JAXB
 * and Jackson, with unknown JSON properties ignored, and has a builder for one-step construction.
 * map is the usual entry point, copying title and code out of a TocNode so they stay readable
 * after serialization alongside the node itself.
 */
package eu.gartario.esub.iuclid.client.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import eu.gartario.esub.iuclid.client.entities.IuclidEntityType;
import eu.gartario.esub.iuclid.client.entities.TocNode;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkingContext {

	/**
	 * Defaults to false; only the builder or setCustom turns it on, and map never does.
	 */
	private boolean custom;
	private String customView;
	private String title;
	private String code;
	private IuclidEntityType entityType;

	/**
	 * Original IUCLID tree node
	 */
	private TocNode node;

	/**
	 * Leaves custom false and customView null; title and code are copied at call time, so later
	 * changes to the node do not update them, and a null node throws NullPointerException.
	 */
	public static WorkingContext map(IuclidEntityType entityType, TocNode node) {
		return WorkingContext.builder()
			.title(node.getTitle())
			.code(node.getCode())
			.entityType(entityType).node(node).build();
	}
	
	public static WorkingContextBuilder builder() {
		return new WorkingContextBuilder();
	}
	
	public boolean isCustom() {
		return custom;
	}

	public String getCustomView() {
		return customView;
	}

	public String getTitle() {
		return title;
	}

	public String getCode() {
		return code;
	}

	public IuclidEntityType getEntityType() {
		return entityType;
	}

	public TocNode getNode() {
		return node;
	}

	public void setCustom(boolean custom) {
		this.custom = custom;
	}

	public void setCustomView(String customView) {
		this.customView = customView;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setEntityType(IuclidEntityType entityType) {
		this.entityType = entityType;
	}

	public void setNode(TocNode node) {
		this.node = node;
	}

	/**
	 * Needed by JAXB and Jackson, which create the object empty and then fill fields or call
	 * setters.
	 */
	public WorkingContext() {
		super();
	}

	public WorkingContext(boolean custom, String customView, String title, String code, IuclidEntityType entityType,
			TocNode node) {
		super();
		this.custom = custom;
		this.customView = customView;
		this.title = title;
		this.code = code;
		this.entityType = entityType;
		this.node = node;
	}

	/**
	 * Goes through the getters and prints the node by its own toString, so the output is only as
	 * detailed as TocNode makes it.
	 */
	@Override
	public String toString() {
		return "WorkingContext(custom=" + this.isCustom() + ", customView=" + this.getCustomView() + ", title=" + this.getTitle() + ", code=" + this.getCode() + ", entityType=" + this.getEntityType() + ", node=" + this.getNode() + ")";
	}
	
	/**
	 * Holds values until build, and any field not set reaches the constructor as false or null.
	 */
	public static class WorkingContextBuilder {

		private boolean custom;
		private String customView;
		private String title;
		private String code;
		private IuclidEntityType entityType;
		private TocNode node;

		WorkingContextBuilder() {
		}

		public WorkingContextBuilder custom(boolean custom) {
			this.custom = custom;
			return this;
		}

		public WorkingContextBuilder customView(String customView) {
			this.customView = customView;
			return this;
		}

		public WorkingContextBuilder title(String title) {
			this.title = title;
			return this;
		}

		public WorkingContextBuilder code(String code) {
			this.code = code;
			return this;
		}

		public WorkingContextBuilder entityType(IuclidEntityType entityType) {
			this.entityType = entityType;
			return this;
		}

		public WorkingContextBuilder node(TocNode node) {
			this.node = node;
			return this;
		}

		/**
		 * Every call creates a new instance, but the TocNode reference is shared, not copied,
		 * between contexts built from the same builder.
		 */
		public WorkingContext build() {
			return new WorkingContext(this.custom, this.customView, this.title, this.code, this.entityType, this.node);
		}

		@Override
		public String toString() {
			return "WorkingContext.WorkingContextBuilder(custom=" + this.custom + ", customView=" + this.customView + ", title=" + this.title + ", code=" + this.code + ", entityType=" + this.entityType + ", node=" + this.node + ")";
		}
	}

}
