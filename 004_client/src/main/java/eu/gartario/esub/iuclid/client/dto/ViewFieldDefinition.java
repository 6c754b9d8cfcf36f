/*
 * An immutable tree node for view fields: each node has a name and an ordered list of child nodes
 * of the same type, so a whole field hierarchy is built bottom-up by building children first and
 * adding them to the parent's builder. build snapshots the collected children into an unmodifiable
 * list.
 */
package eu.gartario.esub.iuclid.client.dto;

import java.util.Collection;
import java.util.List;

public class ViewFieldDefinition {

	private String name;
	private List<ViewFieldDefinition> contents;

	public static ViewFieldDefinitionBuilder builder() {
		return new ViewFieldDefinitionBuilder();
	}

	public String getName() {
		return name;
	}

	public List<ViewFieldDefinition> getContents() {
		return contents;
	}

	private ViewFieldDefinition(String name, List<ViewFieldDefinition> contents) {
		this.name = name;
		this.contents = contents;
	}

	/**
	 * One builder makes one node; it can be reused after build, since the built node holds its own
	 * copy of the children.
	 */
	public static class ViewFieldDefinitionBuilder {
		private String name;
		private java.util.ArrayList<ViewFieldDefinition> contents;

		ViewFieldDefinitionBuilder() {
		}

		public ViewFieldDefinitionBuilder name(String name) {
			this.name = name;
			return this;
		}

		/**
		 * Creates the children list on first use; a null child is stored as given.
		 */
		public ViewFieldDefinitionBuilder content(ViewFieldDefinition content) {
			if (this.contents == null) {
				this.contents = new java.util.ArrayList<ViewFieldDefinition>();
			}

			this.contents.add(content);
			return this;
		}

		/**
		 * A null collection throws, while repeated calls append to the existing children.
		 */
		public ViewFieldDefinitionBuilder contents(Collection<? extends ViewFieldDefinition> contents) {
			if (contents == null) {
				throw new NullPointerException("contents cannot be null");
			}
			if (this.contents == null) {
				this.contents = new java.util.ArrayList<ViewFieldDefinition>();
			}
			this.contents.addAll(contents);
			return this;
		}

		public ViewFieldDefinitionBuilder clearContents() {
			if (this.contents != null)
				this.contents.clear();

			return this;
		}

		/**
		 * With no children the node gets an empty list rather than null, so callers can iterate
		 * getContents without a null check; two or more are copied before wrapping.
		 */
		public ViewFieldDefinition build() {
			java.util.List<ViewFieldDefinition> contents;
			switch (this.contents == null ? 0 : this.contents.size()) {
			case 0:
				contents = java.util.Collections.emptyList();
				break;
			case 1:
				contents = java.util.Collections.singletonList(this.contents.get(0));
				break;
			default:
				contents = java.util.Collections
						.unmodifiableList(new java.util.ArrayList<ViewFieldDefinition>(this.contents));
			}

			return new ViewFieldDefinition(name, contents);
		}

		@Override
		public String toString() {
			return "ViewFieldDefinition.ViewFieldDefinitionBuilder(name=" + this.name + ", contents=" + this.contents
					+ ")";
		}
	}

}
