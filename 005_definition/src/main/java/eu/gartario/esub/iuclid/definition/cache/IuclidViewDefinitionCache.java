/*
 * Builds, per version, a set of view definitions by reading JSON view files from a "views"
 * directory beside the definition-cache path. It turns each file's dotted field paths into a field
 * tree and resolves its document-type patterns against that version's type definitions from
 * IuclidDefinitionCache. Resolved sets are kept in memory and also written as one JSON file per
 * view key into a per-version output directory. Building runs when the definition cache reports a
 * finished or document-definitions event, or on the first lookup of a version, and
 * processedVersions makes repeat runs no-ops. A daemon thread watches the views directory and, on
 * any change, clears that record and rebuilds every version it held.
 */
package eu.gartario.esub.iuclid.definition.cache;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.fasterxml.jackson.databind.node.ArrayNode;

import eu.gartario.esub.iuclid.client.dto.DocumentViewDefinition;
import eu.gartario.esub.iuclid.client.dto.ViewDefinition;
import eu.gartario.esub.iuclid.client.dto.ViewFieldDefinition;
import eu.gartario.esub.iuclid.definition.IuclidTypeIdentifier;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Singular;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Registered as an observer so that loading in the definition cache drives view building; every
 * constructed instance starts its own watcher thread when a views path resolves.
 */
public class IuclidViewDefinitionCache implements IuclidDefinitionCacheObserver {
    private static final Logger logger = Logger.getLogger(IuclidViewDefinitionCache.class.getName());

    private final IuclidDefinitionCache definitionCache;
    /**
     * Versions whose initialization has ended, either successfully or with an exception; a
     * copy-on-write set because the watcher thread clears it while lookups read it without taking
     * the lock.
     */
    private final Set<String> processedVersions = new CopyOnWriteArraySet<>();

    // Map definitions per iuclid version
    private final Map<String, Set<ViewDefinition>> viewDefinitionsByVersion = new ConcurrentHashMap<>();

    // ObjectMapper
    private final ObjectMapper mapper = new ObjectMapper();

    public IuclidViewDefinitionCache(IuclidDefinitionCache definitionCache) {
        this.definitionCache = definitionCache;
        this.definitionCache.registerObserver(this, true);

        // Enable pretty-printing for JSON output
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        // getViewsPath creates a missing views directory; it is empty when the system property is
        // unset or creation fails, and then no watcher is started.
        getViewsPath().ifPresent(path -> {
            Thread monitorThread = new Thread(() -> monitorDirectory(path), "DirectoryMonitorThread");
            // Daemon so the watcher never keeps the JVM alive; the shutdown hook's interrupt ends
            // the blocking take() with an InterruptedException, which monitorDirectory logs before
            // returning.
            monitorThread.setDaemon(true);
            monitorThread.start();
            // Add shutdown hook to ensure the thread stops on JVM exit
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                monitorThread.interrupt();
                logger.info(String.format("[VIEW CACHE] Monitoring of directory: %s stopped.", path));
            }));
        });
    }

    @Override
    public String getId() {
        return IuclidViewDefinitionCache.class.getName();
    }

    @Override
    public void next(String version, IuclidDefinitionCacheEvent event) {
        // Other event kinds are ignored; the version is passed through unchanged.
        if (canHandleEvent(event)) {
            initializeViewCache(version);
        }
    }

    /**
     * Monitors a directory for create, modify, and delete events.
     *
     * @param path The directory path to monitor.
     */
    public void monitorDirectory(Path path) {
        // Only the top level of the directory is registered, so edits inside its subdirectories
        // are not reported; the service is closed when the loop ends.
        try (WatchService watchService = FileSystems.getDefault().newWatchService()) {
            path.register(watchService,
                          StandardWatchEventKinds.ENTRY_CREATE,
                          StandardWatchEventKinds.ENTRY_MODIFY,
                          StandardWatchEventKinds.ENTRY_DELETE);

            logger.info(String.format("[VIEW CACHE] Monitoring directory: %s", path));

            // take() blocks until at least one event is queued for the key.
            while (!Thread.currentThread().isInterrupted()) {
                // Wait for a watch event
                WatchKey watchKey = watchService.take();

                // Process events
                if (!watchKey.pollEvents().isEmpty()) {
                    // The versions are copied before clearing because initializeViewCache skips
                    // any version still marked processed; clearing forces a full rebuild of each
                    // one.
                    Set<String> versions = new HashSet<>(processedVersions);
                    processedVersions.clear();
                    // Only versions built before are rebuilt; others wait for their first lookup.
                    // viewDefinitionsByVersion still holds the previous sets until each rebuild
                    // replaces them, so readers keep getting the old views meanwhile, and keep
                    // them if a rebuild returns early.
                    versions.forEach(version -> initializeViewCache(version));
                }

                // Reset the key for further monitoring
                boolean valid = watchKey.reset();
                // reset() returns false once the directory is deleted or inaccessible; the thread
                // then stops and the directory is not watched again.
                if (!valid) {
                    logger.warning("[VIEW CACHE] Watch key is no longer valid. Stopping monitoring.");
                    break;
                }
            }
        } catch (IOException | InterruptedException e) {
            // An interrupt from the shutdown hook also ends here and is logged as severe.
            logger.severe(String.format("[VIEW CACHE] An error occurred while monitoring directory %s (%s)", path, e.getMessage()));
        }
    }

    /**
     * Get views for Iuclid version
     */
    public Set<ViewDefinition> getViewDefinitions(String version) {
        // A null version returns the empty set without any initialization.
        if (version != null) {
            // Checked outside the lock so lookups of built versions never block;
            // initializeViewCache repeats the check under its lock.
            if (!processedVersions.contains(version)) {
                initializeViewCache(version);
            }

            // No entry exists when initialization returned early or failed on its first run; the
            // caller then gets an immutable empty set.
            if (viewDefinitionsByVersion.containsKey(version)) {
                return viewDefinitionsByVersion.get(version);
            }
        }

        return Collections.emptySet();
    }

    /**
     * Initialize view cache
     */
    private synchronized void initializeViewCache(String version) {
        // Synchronized so the event callback, the watcher thread and lookups never build the same
        // or different versions at once. The two early returns leave the version unmarked, so the
        // next lookup retries; an exception marks it, so no retry happens until the watcher clears
        // the record.
        try {
            if (!canInitialize()) {
                logger.severe("[VIEW CACHE] Can not initialize view cache because view directory does not exit.");
                return;
            }
            // Type resolution needs the version's type definitions, so views are only built after
            // the definition cache holds this version.
            if (definitionCache.get(version) == null) {
                logger.warning(String.format("[VIEW CACHE] Document definition cache for version %s not initialized. Skip initialization of view definition cache.",
                                             version));
                return;
            }

            // Repeated under the lock: a caller that waited while another thread built this
            // version only logs that it is already initialized.
            if (!processedVersions.contains(version)) {
                logger.info(String.format("[VIEW CACHE] Initializing view definition cache for version %s.", version));

                // The source files are read again for every version and on every rebuild.
                Set<ViewDefinition> importDefinitions = readImportViewDefinitions();
                logger.info(String.format("[VIEW CACHE] %d view definitions found for processing.",
                                          importDefinitions.size()));

                Set<ViewDefinition> processedDefinitions = importDefinitions.stream().map(definition -> processImportViewDefinition(version, definition)).collect(Collectors.toSet());

                logger.info(String.format("[VIEW CACHE] Write %d processed definitions.", processedDefinitions.size()));
                // Files are written before the in-memory set is published; a failed file write is
                // only logged and the set is still cached.
                writeDefinitions(version, processedDefinitions);

                viewDefinitionsByVersion.put(version, processedDefinitions);
                // Marked only after the map is updated, so a lookup that sees the version as
                // processed also finds its entry.
                processedVersions.add(version);
            } else {
                logger.info("[VIEW CACHE] View definition cache for version " +
                                    version +
                                    " already initialized");
            }
        } catch (Exception e) {
            logger.severe(String.format("[VIEW CACHE] An error occurred while initializing views for version %s (%s).", version, e.getMessage()));
            // Marking on failure stops every lookup from retrying a failing build; the map keeps
            // whatever set it held before, or none.
            processedVersions.add(version);
        }
    }

    /**
     * Writes a set of view definitions to the specified output path.
     * Ensures the output directory is cleared before writing.
     *
     * @param version The version identifier for the views.
     * @param processedDefinitions The set of processed view definitions to be written.
     */
    private void writeDefinitions(String version, Set<ViewDefinition> processedDefinitions) {
        // getOutputPath creates the directory if needed; this output directory differs from the
        // watched views directory.
        Optional<Path> outputPath = getOutputPath(version);

        if (outputPath.isPresent()) {
            Path directory = outputPath.get();

            // Clear the output directory
            clearDirectory(directory);

            // Write each definition as a JSON file
            for (ViewDefinition definition : processedDefinitions) {
                // The key becomes the file name, so two definitions with the same key write the
                // same file and the later one in set iteration order wins.
                String fileName = definition.getKey() + ".json";
                Path filePath = directory.resolve(fileName);

                try {
                    // Written indented because the constructor enabled INDENT_OUTPUT.
                    mapper.writeValue(filePath.toFile(), definition);
                    logger.info(String.format("[VIEW CACHE] Successfully wrote definition '%s' to %s", definition.getKey(), filePath));
                } catch (IOException e) {
                    logger.severe(String.format("[VIEW CACHE] Failed to write definition '%s' to %s (%s)",
                                                definition.getKey(), filePath, e.getMessage()));
                }
            }
        } else {
            logger.warning(String.format("[VIEW CACHE] Output path for version '%s' is not available. Definitions not written.", version));
        }
    }

    /**
     * Deletes all regular files in the given directory.
     *
     * @param directory The directory to clear.
     */
    private void clearDirectory(Path directory) {
        // Removes stale files left from an earlier run; subdirectories are kept, and an I/O error
        // stops the clearing partway, after which writing still proceeds.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory)) {
            for (Path file : stream) {
                if (Files.isRegularFile(file)) {
                    Files.delete(file);
                    logger.info(String.format("[VIEW CACHE] Deleted file: %s", file));
                }
            }
        } catch (IOException e) {
            logger.severe(String.format("[VIEW CACHE] Failed to clear output directory %s (%s).", directory, e.getMessage()));
        }
    }

    /**
     * Read document views definitions from configuration files
     */
    private Set<ViewDefinition> readImportViewDefinitions() {
        logger.info(String.format("[VIEW CACHE] Load view definitions from '%s'.",
                                  getViewsPath().map(Path::toString).orElse("No Path configured")));
        Set<ViewDefinition> viewDefinitions = new HashSet<>();
        // Unchecked get(): callers must have passed canInitialize first; otherwise the
        // NoSuchElementException reaches the catch in initializeViewCache.
        Path viewsPath = getViewsPath().get();

        // Files.list is not recursive, so only .json files directly in the views directory are
        // read.
        try (Stream<Path> files = Files.list(viewsPath).filter(this::filterViewFile)) {
            files.forEach(file -> {
                try {
                    // Parse the file into an ImportViewDefinition object
                    ImportViewDefinition viewDefinition = mapper.readValue(file.toFile(),
                                                                           ImportViewDefinition.class);

                    // Map
                    viewDefinitions.add(mapImportViewDefinition(viewDefinition));
                } catch (IOException e) {
                    // A file that fails to parse is skipped and the remaining files are still
                    // loaded.
                    logger.warning(String.format("[VIEW CACHE] Failed to parse file %s (%s)", file, e.getMessage()));
                }
            });
        } catch (IOException e) {
            logger.severe(String.format("[VIEW CACHE] Failed to read files from %s (%s)", viewsPath, e.getMessage()));
        }

        return viewDefinitions;
    }

    private boolean filterViewFile(Path file) {
        // The suffix check is case-sensitive, so a file named "a.JSON" is ignored.
        return Files.isRegularFile(file) && file.toString().endsWith(".json");
    }

    /**
     * Map import view definition into view model
     */
    private ViewDefinition mapImportViewDefinition(ImportViewDefinition viewDefinition) {
        // Document-type patterns are copied unresolved here; processImportViewDefinition replaces
        // them later with concrete identifiers per version.
        ViewDefinition.Builder builder = ViewDefinition.builder()
                                                       .key(viewDefinition.getKey())
                                                       .title(viewDefinition.getTitle());
        viewDefinition.getDefinitions()
                      .forEach(def -> builder.definition(DocumentViewDefinition.builder()
                                                                               .documentTypes(def.getDocumentTypes())
                                                                               .excludedDocumentTypes(def.getExcludedDocumentTypes())
                                                                               .contents(buildViewFieldDefinitions(def.getFields()))
                                                                               .build()));

        return builder.build();
    }

    /**
     * Build view fields
     */
    public List<ViewFieldDefinition> buildViewFieldDefinitions(List<String> flatPaths) {
        // Example: ["a.b", "a.c", "d"] gives roots a and d, where a has children b and c and both
        // b and d are leaves.
        Map<String, Node> roots = new HashMap<>();

        // Because the import list is @Singular, a view file without "fields" yields an empty list
        // here, so that block matches any content through the "*" wildcard.
        if (flatPaths.isEmpty()) {
            return Collections.singletonList(ViewFieldDefinition.builder().name("*").build());
        }

        // Build the tree
        for (String path : flatPaths) {
            // Splits on a literal dot; a path without dots becomes a single root-level field.
            String[] parts = path.split("\\.");
            Map<String, Node> currentLevel = roots;

            for (String part : parts) {
                // putIfAbsent merges shared prefixes, so repeated or overlapping paths collapse
                // into one branch.
                currentLevel.putIfAbsent(part, new Node(part));
                Node currentNode = currentLevel.get(part);
                currentLevel = currentNode.children;
            }
        }

        // Convert the tree to ViewFieldDefinition
        return convertToViewFieldDefinitions(roots);
    }

    /**
     * Process a given tree (map of nodes) into a list of ViewFieldDefinition
     */
    private List<ViewFieldDefinition> convertToViewFieldDefinitions(Map<String, Node> nodes) {
        List<ViewFieldDefinition> definitions = new ArrayList<>();

        // Sibling order follows HashMap iteration, not input order; leaf nodes get an empty
        // contents list.
        for (Node node : nodes.values()) {
            definitions.add(ViewFieldDefinition.builder()
                                               .name(node.name)
                                               .contents(convertToViewFieldDefinitions(node.children))
                                               .build());
        }

        return definitions;
    }

    /**
     * Replaces each block's type patterns with the concrete type identifiers of this version that
     * pass both the type and the content test.
     */
    private ViewDefinition processImportViewDefinition(String version, ViewDefinition definition) {
        logger.info(String.format("[VIEW CACHE] Process view definition '%s' for version %s.",
                                  definition.getKey(),
                                  version));

        // Blocks are cleared and only resolved ones are added back, so when the version has no
        // type definitions a block is left out of the result.
        ViewDefinition.Builder builder = definition.toBuilder().clearDefinitions();
        definition.getDefinitions().forEach(def -> {
            List<String> toInclude = new ArrayList<>();
            // Configured exclusions are copied into a mutable list; types already in it are
            // skipped and can never be included.
            List<String> toExclude = new ArrayList<>(def.getExcludedDocumentTypes());

            if (definitionCache.get(version) != null && definitionCache.get(version)
                                                                       .getTypeDefinitions() != null) {
                definitionCache.get(version)
                               .getTypeDefinitions()
                               .forEach((type, content) -> {
                                   if (!toExclude.contains(type.getIdentifier())) {
                                       // A type is included only if its identifier matches a
                                       // pattern and its "contents" array holds every requested
                                       // field. A missing "contents" gives null, so no field is
                                       // found; a non-array value throws a ClassCastException that
                                       // aborts the whole version in initializeViewCache.
                                       boolean match = isTypeMatch(def, type) && isContentMatch(def.getContents(), (ArrayNode) content.get("contents"));
                                       if (match) {
                                           toInclude.add(type.getIdentifier());
                                       } else {
                                           // Each type the version defines ends up in exactly one
                                           // of the two lists, unless it was excluded up front.
                                           toExclude.add(type.getIdentifier());
                                       }
                                   }
                               });

                // Keeps the block's field contents and replaces only its two type lists.
                DocumentViewDefinition.Builder dBuilder = def.toBuilder()
                                                             .clearDocumentTypes()
                                                             .clearExcludedDocumentTypes();
                builder.definition(dBuilder.documentTypes(toInclude)
                                           .excludedDocumentTypes(toExclude)
                                           .build());
            } else {
                logger.warning(String.format("[VIEW CACHE] No document definitions for version %s found.",
                                             version));
            }
        });

        return builder.build();
    }

    /**
     * Check if fields are subset of contents
     */
    private boolean isContentMatch(List<ViewFieldDefinition> fields, ArrayNode content) {
        // A "*" at any nesting level matches the whole subtree at that level, whatever the content
        // holds.
        boolean wildcardMatch = fields.stream().anyMatch(field -> field.getName().equals("*"));
        if (wildcardMatch) {
            return true; // If any field has "*", everything matches
        }

        // Check if all fields match based on the content structure
        return fields.stream().allMatch(field -> {
            // Example: field a with child b matches content [{name:a, contents:[{name:b}]}]; with
            // no object named b under a, the type fails.
            JsonNode fieldNode = findJsonNode(content, field);
            if (fieldNode != null) {
                // Recursively check nested contents if they exist
                if (!field.getContents().isEmpty()) {
                    // Recurses into the matched node's own "contents" array, checking the child
                    // fields one level down.
                    return isContentMatch(field.getContents(), (ArrayNode) fieldNode.get("contents"));
                }
                return true; // Leaf field exists
            }
            return false;
        });
    }

    /**
     * Find JsonNode for a given field (By name)
     */
    private JsonNode findJsonNode(ArrayNode content, ViewFieldDefinition field) {
        // Returns the first object entry whose "name" equals the field name exactly,
        // case-sensitive unlike type matching; other entries and those without a name are ignored.
        return content == null ? null :
               StreamSupport.stream(content.spliterator(), false)
                            .filter(JsonNode::isObject)
                            .filter(node -> node.get("name") != null &&
                                    node.get("name").asText().equals(field.getName()))
                            .findFirst()
                            .orElse(null);
    }

    /**
     * Check if a given type match the definition
     */
    private boolean isTypeMatch(DocumentViewDefinition def, IuclidTypeIdentifier type) {
        // An empty documentTypes list matches no type, so every type of the version goes to the
        // exclusions.
        return def.getDocumentTypes().stream().anyMatch(typeStr -> {
            // Only a trailing asterisk is a wildcard: "ABC*" becomes the prefix "abc" and matches
            // "ABC.X" or "abcdef"; a lone "*" matches every type.
            if (typeStr.endsWith("*")) {
                return type.getIdentifier().toLowerCase()
                           .startsWith(typeStr.toLowerCase()
                                              .substring(0, typeStr.length() - 1));
            }

            // Without a wildcard the identifier must equal the pattern, ignoring case.
            return type.getIdentifier().equalsIgnoreCase(typeStr);
        });
    }

    private boolean canHandleEvent(IuclidDefinitionCacheEvent event) {
        return event == IuclidDefinitionCacheEvent.FINISH ||
                event == IuclidDefinitionCacheEvent.DOCUMENT_DEFINITIONS;
    }

    /**
     * Resolving the views path twice may create the directory on the first call, so the existence
     * check after it then passes.
     */
    protected boolean canInitialize() {
        return getViewsPath().isPresent() && getViewsPath().get().toFile().exists();
    }

    private Optional<Path> getViewsPath() {
        // Example: with the property set to /data/defs the views directory is /data/views, a
        // sibling of the definition directory.
        return getDefinitionPath().map(path -> {
            // Get views path
            Path viewsPath = path.toAbsolutePath().getParent().resolve("views");

            // Check if it exists
            if (Files.notExists(viewsPath)) {
                logger.info(String.format("[VIEW CACHE] Views directory %s does not exist. Try to create.",
                                          viewsPath));
                // If not, try to create it
                try {
                    Files.createDirectories(viewsPath);
                } catch (IOException e) {
                    logger.severe(String.format("[VIEW CACHE] Can not create views directory %s (%s).",
                                                viewsPath,
                                                e.getMessage()));
                    // Returning null from map yields an empty Optional, which callers treat as no
                    // path.
                    return null;
                }
            }

            return viewsPath;
        });
    }

    private Optional<Path> getOutputPath(String version) {
        // Example: for version v1 and /data/defs the output goes to /data/defs/v1/views.
        return getDefinitionPath().map(path -> {
            // Get path
            Path outputPath = path.resolve(version).resolve("views");

            // Check if it exists
            if (Files.notExists(outputPath)) {
                logger.info(String.format("[VIEW CACHE] Output directory %s does not exist. Try to create.",
                                          outputPath));
                // If not, try to create it
                try {
                    Files.createDirectories(outputPath);
                } catch (IOException e) {
                    logger.severe(String.format("[VIEW CACHE] Can not create output directory %s (%s).",
                                                outputPath,
                                                e.getMessage()));
                    return null;
                }
            }

            return outputPath;
        });
    }

    private Optional<Path> getDefinitionPath() {
        // Read on every call, so later calls see a changed property value.
        String path = System.getProperty("iuclid.definition.cache");

        if (path != null) {
            return Optional.of(Paths.get(path));
        }

        return Optional.empty();
    }

    /**
     * Jackson fills this through the Lombok builder; with empty prefixes on both sides the builder
     * methods match the JSON properties "key", "title" and "definitions".
     */
    @Builder(builderClassName = "ImportViewDefinitionBuilder",
            builderMethodName = "builder",
            buildMethodName = "build",
            setterPrefix = "")
    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    @JsonDeserialize(builder = ImportViewDefinition.ImportViewDefinitionBuilder.class)
    static
    private class ImportViewDefinition {
        @Getter
        private final String key;

        @Getter
        private final String title;

        @Getter
        @Singular
        private final List<ImportDocumentViewDefinition> definitions;

        // Builder
        @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
        static
        public class ImportViewDefinitionBuilder {

        }
    }

    @Builder(builderClassName = "ImportDocumentViewDefinitionBuilder",
            builderMethodName = "builder",
            buildMethodName = "build",
            setterPrefix = "")
    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    @JsonDeserialize(builder = ImportDocumentViewDefinition.ImportDocumentViewDefinitionBuilder.class)
    static private class ImportDocumentViewDefinition {
        /**
         * Type identifiers or trailing-asterisk prefixes checked by isTypeMatch.
         */
        @Getter
        @Singular
        private final List<String> documentTypes;

        @Getter
        @Singular
        private final List<String> excludedDocumentTypes;

        /**
         * Dot-separated field paths that buildViewFieldDefinitions turns into a tree.
         */
        @Getter
        @Singular
        private final List<String> fields;

        // Builder
        @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
        static
        public class ImportDocumentViewDefinitionBuilder {

        }
    }

    // A helper class to build the tree
    private static class Node {
        String name;
        /**
         * Keyed by the next path segment, which is how shared prefixes are found and merged.
         */
        Map<String, Node> children = new HashMap<>();

        Node(String name) {
            this.name = name;
        }
    }
}
