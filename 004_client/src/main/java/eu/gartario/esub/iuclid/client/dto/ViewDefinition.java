/*
 * An immutable description of a view, made of a file name, key, title and an ordered list of
 * document view definitions, created only through its builder. The builder gathers definitions
 * into a mutable list, and build freezes a snapshot of it, so the built object never changes when
 * the builder is reused. toBuilder goes the other way and seeds a fresh builder with a copy of the
 * current values for edited variants.
 */
package eu.gartario.esub.iuclid.client.dto;

import java.util.Collection;
import java.util.List;

public class ViewDefinition {

	private String filename;

	private String key;

	private String title;

	private List<DocumentViewDefinition> definitions;

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * The null guard matters because definitions() throws on null; the list is copied into the new
	 * builder's own ArrayList, so edits there leave this instance unchanged.
	 */
	public Builder toBuilder() {
		Builder builder = new Builder().filename(filename).key(key).title(title);
		if (definitions != null) {
			builder.definitions(definitions);
		}
		return builder;
	}

	public String getFilename() {
		return filename;
	}

	public String getKey() {
		return key;
	}

	public String getTitle() {
		return title;
	}

	public List<DocumentViewDefinition> getDefinitions() {
		return definitions;
	}

	private ViewDefinition(String filename, String key, String title, List<DocumentViewDefinition> definitions) {
		this.filename = filename;
		this.key = key;
		this.title = title;
		this.definitions = definitions;
	}

	public static class Builder {
		private String filename;
		private String key;
		private String title;
		private java.util.ArrayList<DocumentViewDefinition> definitions;

		Builder() {
		}

		public Builder filename(String filename) {
			this.filename = filename;
			return this;
		}

		public Builder key(String key) {
			this.key = key;
			return this;
		}

		public Builder title(String title) {
			this.title = title;
			return this;
		}

		/**
		 * The list is created lazily on the first add, and a null element is accepted and kept.
		 */
		public Builder definition(DocumentViewDefinition definition) {
			if (this.definitions == null) {
				this.definitions = new java.util.ArrayList<DocumentViewDefinition>();
			}

			this.definitions.add(definition);
			return this;
		}

		/**
		 * Rejects a null collection outright but appends to any definitions already added, so
		 * calling it twice concatenates.
		 */
		public Builder definitions(Collection<? extends DocumentViewDefinition> definitions) {
			if (definitions == null) {
				throw new NullPointerException("definitions cannot be null");
			}
			if (this.definitions == null) {
				this.definitions = new java.util.ArrayList<DocumentViewDefinition>();
			}
			this.definitions.addAll(definitions);
			return this;
		}

		public Builder clearDefinitions() {
			if (this.definitions != null)
				this.definitions.clear();

			return this;
		}

		/**
		 * Picks an unmodifiable list by size: none gives the shared empty list, one gives a
		 * singleton, more gives a copied unmodifiable list; e.g. three definitions built and then
		 * clearDefinitions still leaves the built view with three.
		 */
		public ViewDefinition build() {
			java.util.List<DocumentViewDefinition> definitions;
			switch (this.definitions == null ? 0 : this.definitions.size()) {
			case 0:
				definitions = java.util.Collections.emptyList();
				break;
			case 1:
				definitions = java.util.Collections.singletonList(this.definitions.get(0));
				break;
			default:
				definitions = java.util.Collections
						.unmodifiableList(new java.util.ArrayList<DocumentViewDefinition>(this.definitions));
			}

			return new ViewDefinition(filename, key, title, definitions);
		}

		@Override
		public String toString() {
			return "ViewDefinition.Builder(filename=" + this.filename + ", key=" + this.key + ", title=" + this.title
					+ ", definitions=" + this.definitions + ")";
		}
	}

}
