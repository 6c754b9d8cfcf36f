/*
 * Loads JSON view definitions from the cache directory and turns each one into a ViewDefinition
 * whose document types are resolved against the IUCLID type definitions of one version.
 * processCache reads every definition file and converts its dotted field paths into a nested field
 * tree. It then tests each known type against the identifier patterns and checks that every
 * requested field exists in that type's "contents" tree. Matching identifiers become document
 * types and all others become exclusions. The results are written as one JSON file per key into
 * the version's output directory and kept in viewDefinitionsByVersion, which getViewDefinitions
 * reads after calling initializeCache for a version not yet in processedVersions.
 */
package eu.gartario.esub.iuclid.definition.cache;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.fasterxml.jackson.databind.node.ArrayNode;

import eu.gartario.esub.iuclid.client.dto.DocumentViewDefinition;
import eu.gartario.esub.iuclid.client.dto.ViewDefinition;
import eu.gartario.esub.iuclid.client.dto.ViewFieldDefinition;
import eu.gartario.esub.iuclid.definition.IuclidTypeIdentifier;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Singular;

/**
 * Defines views that can be used in the ESUB outputs.
 */
public class CustomViewDefinitionCache extends CustomDefinitionCache implements IuclidDefinitionCacheObserver {
	/**
	 * Holds the processed definitions per version. processCache puts an entry only as its last
	 * step, so if it throws earlier the version gets no entry.
	 */
	private final Map<String, Set<ViewDefinition>> viewDefinitionsByVersion = new ConcurrentHashMap<>();

	public CustomViewDefinitionCache(final IuclidDefinitionCache definitionCache) {
		super("VIEW", "views", definitionCache);
	}

	/* (non-Javadoc)
	 * @see eu.gartario.esub.iuclid.definition.cache.IuclidDefinitionCacheObserver#getId()
	 */
	@Override
	public String getId() {
		return CustomViewDefinitionCache.class.getName();
	}

	/**
	 * @return the viewDefinitions
	 */
	public Set<ViewDefinition> getViewDefinitions(final String version) {
		// A null version is never initialized and yields an empty set.
		if (version != null) {
			if (!processedVersions.contains(version)) {
				initializeCache(version);
			}
			if (viewDefinitionsByVersion.containsKey(version)) {
				return viewDefinitionsByVersion.get(version);
			}
		}
		// Also returned when initialization stored nothing for the version.
		return Collections.emptySet();
	}
	
	/**
	 * Reads the raw import form of one file, with its flat field paths, not the processed view.
	 * The name passes the containment check of resolveCacheFile first.
	 */
	public ImportViewDefinition getViewDefinition(final String filename) throws IOException {
		final Path filePath = resolveCacheFile(filename);
		return mapper.readValue(filePath.toFile(), ImportViewDefinition.class);
	}

	/**
	 * Keeps a caller-supplied name inside the cache directory. With base /c, "a/../b.json" becomes
	 * /c/b.json and is accepted. "../x.json" normalizes outside /c and "." resolves to /c itself,
	 * and both are rejected with an IOException.
	 */
	private Path resolveCacheFile(final String filename) throws IOException {
		final Path base = getCachePath().get().toAbsolutePath().normalize();
		final Path filePath = base.resolve(filename).normalize();
		if (!filePath.startsWith(base) || filePath.equals(base)) {
			throw new IOException(String.format("Invalid definition file name '%s'", filename));
		}
		return filePath;
	}

	/* (non-Javadoc)
	 * @see eu.gartario.esub.iuclid.definition.cache.CustomDefinitionCache#processCache(java.lang.String)
	 */
	@Override
	protected void processCache(final String version) throws Exception {
		logger.info(String.format("[VIEW CACHE] Initializing view definition cache for version %s.", version));
		final Set<ViewDefinition> importDefinitions = readImportViewDefinitions();
		logger.info(String.format("[VIEW CACHE] %d view definitions found for processing.", importDefinitions.size()));
		// Each definition keeps its key, title and field trees, but its document type lists are
		// recomputed against this version's types.
		final Set<ViewDefinition> processedDefinitions = importDefinitions.stream().
				map(definition -> processImportViewDefinition(version, definition)).
				collect(Collectors.toSet());
		logger.info(String.format("[VIEW CACHE] Write %d processed definitions.", processedDefinitions.size()));
		// Files are written before the map entry is set, so the in-memory result appears only
		// after the output directory has been refreshed.
		writeDefinitions(version, processedDefinitions);
		viewDefinitionsByVersion.put(version, processedDefinitions);
	}

	private void writeDefinitions(final String version, final Set<ViewDefinition> processedDefinitions) {
		// write processed definitions to the output path
		final Optional<Path> outputPath = getOutputPath(version);
		if (outputPath.isPresent()) {
			final Path directory = outputPath.get();
			// Emptying the directory first means definitions no longer present in the cache
			// directory also disappear from the output.
			clearDirectory(directory);
			for (final ViewDefinition definition : processedDefinitions) {
				// The file name is the key plus ".json", so definitions sharing a key end up in a
				// single file.
				final String fileName = definition.getKey() + ".json";
				final Path filePath = directory.resolve(fileName);
				try {
					mapper.writeValue(filePath.toFile(), definition);
					logger.info(String.format("[VIEW CACHE] Successfully wrote definition '%s' to %s", definition.getKey(), filePath));
				} catch (final IOException e) {
					// A failed write is logged and the loop moves on to the next definition;
					// nothing is rethrown to processCache.
					logger.severe(String.format("[VIEW CACHE] Failed to write definition '%s' to %s (%s)", definition.getKey(), filePath, e.getMessage()));
				}
			}
		} else {
			logger.warning(String.format("[VIEW CACHE] Output path for version '%s' is not available. Definitions not written.", version));
		}
	}

	private Set<ViewDefinition> readImportViewDefinitions() {
		logger.info(String.format("[VIEW CACHE] Load view definitions from '%s'.", getCachePath().map(Path::toString).orElse("No Path configured")));
		final Set<ViewDefinition> viewDefinitions = new HashSet<>();
		final Path viewsPath = getCachePath().get();
		// Only entries accepted by the base class's filterDefinitionFile are read, and Files.list
		// does not descend into subdirectories.
		try (final Stream<Path> files = Files.list(viewsPath).filter(this::filterDefinitionFile)) {
			files.forEach(file -> {
				try {
					final ImportViewDefinition viewDefinition = mapper.readValue(file.toFile(), ImportViewDefinition.class);
					viewDefinitions.add(mapImportViewDefinition(file, viewDefinition));
				} catch (final IOException e) {
					// An unparsable file is skipped with a warning, so one bad file does not stop
					// the others.
					logger.warning(String.format("[VIEW CACHE] Failed to parse file %s (%s)", file, e.getMessage()));
				}
			});
		} catch (final IOException e) {
			// If the directory cannot be listed, whatever was collected so far, possibly nothing,
			// is returned.
			logger.severe(String.format("[VIEW CACHE] Failed to read files from %s (%s)", viewsPath, e.getMessage()));
		}
		return viewDefinitions;
	}

	/**
	 * Records the source file name and copies key and title. Each document part keeps its type
	 * lists unchanged, while its flat field paths become a field tree via
	 * buildViewFieldDefinitions.
	 */
	private ViewDefinition mapImportViewDefinition(final Path file, final ImportViewDefinition viewDefinition) {
		final ViewDefinition.Builder builder =
				ViewDefinition.builder().
				filename(file.getFileName().toString()).
				key(viewDefinition.getKey()).
				title(viewDefinition.getTitle());
		viewDefinition.getDefinitions().forEach(def -> {
			builder.definition(DocumentViewDefinition.builder().
			documentTypes(def.getDocumentTypes()).
			excludedDocumentTypes(def.getExcludedDocumentTypes()).
			contents(buildViewFieldDefinitions(def.getFields())).
			build());
		});
		return builder.build();
	}
	
	/**
	 * One path segment in the field tree. Children are keyed by segment name, so paths with a
	 * shared prefix share one node.
	 */
	private static class Node {
        String name;
        Map<String, Node> children = new HashMap<>();

        Node(String name) {
            this.name = name;
        }
    }
	
	// Converts flat paths into a list of ViewFieldDefinition objects
    public List<ViewFieldDefinition> buildViewFieldDefinitions(List<String> flatPaths) {
        Map<String, Node> roots = new HashMap<>();

        // Construct a nested structure from the flat paths
        if(flatPaths.isEmpty()) {
        	// An empty path list means all fields. It is expressed as a single "*" field, which
        	// isContentMatch treats as a wildcard.
        	return Collections.singletonList(ViewFieldDefinition.builder().name("*").build());
        }
        // Example: "data.name" and "data.groups.x" give one root "data" with children "name" and
        // "groups", and "groups" has the child "x". Repeating a path adds nothing.
        for (String path : flatPaths) {
            String[] parts = path.split("\\.");
            Map<String, Node> currentLevel = roots;

            for (String part : parts) {
                // putIfAbsent keeps an existing node, so a later path walks into the node an
                // earlier one created instead of replacing it.
                currentLevel.putIfAbsent(part, new Node(part));
                Node currentNode = currentLevel.get(part);
                currentLevel = currentNode.children;
            }
        }

        // Convert nested structure to ViewFieldDefinition objects
        return convertToViewFieldDefinitions(roots);
    }

    // Helper method to convert Node objects to ViewFieldDefinition objects
    private List<ViewFieldDefinition> convertToViewFieldDefinitions(Map<String, Node> nodes) {
        // Recursion stops at leaves, whose empty child map gives a field with empty contents.
        // Sibling order follows the HashMap, not the input order.
        List<ViewFieldDefinition> definitions = new ArrayList<>();
        for (Node node : nodes.values()) {
            definitions.add(ViewFieldDefinition.builder()
                    .name(node.name)
                    .contents(convertToViewFieldDefinitions(node.children))
                    .build());
        }
        return definitions;
    }

	private ViewDefinition processImportViewDefinition(final String version, final ViewDefinition definition) {
		logger.info(String.format("[VIEW CACHE] Process view definition '%s' for version %s.", definition.getKey(), version));
		// Document parts are cleared and rebuilt. When the version has no type definitions, a part
		// is dropped entirely rather than kept with its import lists.
		final ViewDefinition.Builder builder = definition.toBuilder().clearDefinitions();
		definition.getDefinitions().forEach(def -> {
			final List<String> toInclude = new ArrayList<>();
			// Exclusions from the import are seeded first, so an explicitly excluded identifier is
			// skipped before matching and stays excluded.
			final List<String> toExclude = new ArrayList<>(def.getExcludedDocumentTypes());
			if (definitionCache.get(version) != null && definitionCache.get(version).getTypeDefinitions() != null) {
				definitionCache.get(version).getTypeDefinitions().forEach((type, content) -> {
					if (toExclude.contains(type.getIdentifier())) return;

					// A type must pass both the identifier pattern and the field check. Failing
					// either puts it on the exclusion list, so each type examined lands on one of
					// the two lists.
					final boolean match = isTypeMatch(def, type) && isContentMatch(def.getContents(), (ArrayNode) content.get("contents"));
					if (match) {
						toInclude.add(type.getIdentifier());
					} else {
						toExclude.add(type.getIdentifier());
					}
				});
				final DocumentViewDefinition.Builder dBuilder = def.toBuilder().clearDocumentTypes().clearExcludedDocumentTypes();
				builder.definition(dBuilder.
				documentTypes(toInclude).
				excludedDocumentTypes(toExclude).
				build());
			} else {
				logger.warning(String.format("[VIEW CACHE] No document definitions for version %s found.", version));
			}

		});
		return builder.build();
	}

	/**
	 * Compares one level of the requested field tree with one level of a type's "contents" array.
	 */
	private boolean isContentMatch(final List<ViewFieldDefinition> fields, final ArrayNode content) {
		// if one field is just "*" everything is included
		final boolean wildcardMatch = fields.stream().anyMatch(f -> f.getName().equals("*"));
		if (wildcardMatch) return true;
		// Otherwise every requested field must be found by name at this level. Fields with
		// children are checked recursively against the found node's own "contents" array.
		return fields.stream().allMatch(field -> {
			final JsonNode fieldNode = findJsonNode(content, field);
			if (fieldNode != null) {
				if (!field.getContents().isEmpty()) {
					return isContentMatch(field.getContents(), (ArrayNode) fieldNode.get("contents"));
				} else {
					// ok it's a leaf match
					return true;
				}
			}
			// A missing field fails the whole match. If a node has no "contents" array,
			// findJsonNode returns null for every field beneath it.
			return false;
		});
	}

	/**
	 * Scans only the direct entries of the array and ignores non-object entries and entries
	 * without "name". It returns the first entry whose name equals the field name exactly, case
	 * included.
	 */
	private JsonNode findJsonNode(final ArrayNode content, final ViewFieldDefinition field) {
		return content == null ? null : StreamSupport.stream(content.spliterator(), false).
				filter(JsonNode::isObject).
				filter(node -> node.get("name") != null && node.get("name").asText().equals(field.getName())).
				findFirst().orElse(null);		
	}

	private boolean isTypeMatch(final DocumentViewDefinition def, final IuclidTypeIdentifier type) {
		// A trailing "*" turns the entry into a case-insensitive prefix test, so "ABC*" matches
		// "abcdef" and "ABC". Other entries must equal the identifier ignoring case. An empty
		// documentTypes list matches nothing.
		return def.getDocumentTypes().stream().anyMatch(typeStr -> {
			if (typeStr.endsWith("*")) {
				// start compare
				return type.getIdentifier().toLowerCase().startsWith(typeStr.toLowerCase().substring(0, typeStr.length() - 1));
			} else {
				return type.getIdentifier().equalsIgnoreCase(typeStr);
			}
		});
	}

	/**
	 * Writes the import form pretty-printed with a fresh ObjectMapper. This only changes the file;
	 * viewDefinitionsByVersion is not touched.
	 */
	public void storeDefinition(final String filename, final ImportViewDefinition vdef) throws IOException {
		final ObjectMapper mapper = new ObjectMapper();
		final Path filePath = resolveCacheFile(filename);
		mapper.writerWithDefaultPrettyPrinter().writeValue(filePath.toFile(), vdef);		
	}
	
	/**
	 * Data object for a complete view definition
	 */
	@Getter
	@Builder
	@AllArgsConstructor(access = AccessLevel.PRIVATE)
	@JsonDeserialize(builder = ImportViewDefinition.ImportViewDefinitionBuilder.class)
	public static class ImportViewDefinition {
		private final String key;
		private final String title;
		@Singular
		private final List<ImportDocumentViewDefinition> definitions;

		/**
		 * With an empty prefix, Jackson maps each JSON property to the builder method of the same
		 * name and calls build to create the object.
		 */
		@JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
		public static class ImportViewDefinitionBuilder {
		}

	}

	/**
	 * Data object for the document part of a view definition
	 */
	@Getter
	@Builder
	@AllArgsConstructor(access = AccessLevel.PRIVATE)
	@JsonDeserialize(builder = ImportDocumentViewDefinition.ImportDocumentViewDefinitionBuilder.class)
	public static class ImportDocumentViewDefinition {
		@Singular
		private final List<String> documentTypes;
		/**
		 * Allows to exclude specific subtypes from matching
		 */
		@Singular
		private final List<String> excludedDocumentTypes;
		/**
		 * flat paths to the fields that should be included in the result, separated by '.'
		 * the list can also include '*' paths if all fields should be included
		 * example
		 * data.groups.* will include all fields of groups
		 * an empty list includes all fields
		 */
		@Singular
		private final List<String> fields;

		/**
		 * Uses the same builder mapping, so a missing "fields" key yields an empty list, which
		 * buildViewFieldDefinitions turns into the "*" wildcard.
		 */
		@JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
		public static class ImportDocumentViewDefinitionBuilder {
		}
	}

}
