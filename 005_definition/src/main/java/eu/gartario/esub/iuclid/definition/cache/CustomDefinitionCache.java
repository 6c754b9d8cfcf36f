package eu.gartario.esub.iuclid.definition.cache;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Logger;

/**
 * Abstract class representing an Document Definition Caches for IUCLID API.
 * <p>
 * This class provides functionality to process and cache the document definition and act as observer for {@link IuclidDefinitionCache}.
 * It supports the following:
 * <ul>
 * <li>Registers itself as the observer to {@link IuclidDefinitionCache}.</li>
 * <li>Processes and caches the document definition index meta data based on the document definition version document definitions.</li>
 * <li>Provides methods and subclass to handle the processing of cached information documents.</li>
 * <li>Allow to delete meta-data document.</li>
 * </ul>
 * </p>
 */
public abstract class CustomDefinitionCache implements IuclidDefinitionCacheObserver {

    /**
     * Logger for logging messages related to the cache initialization and processing.
     */
    protected final static Logger logger = Logger.getLogger(CustomDefinitionCache.class.getName());
    /**
     * A human-readable name for the custom definition cache.
     */
    protected final String customName;
    /**
     * the path to the cache directory relative to the parent of the document definition directory.
     */
    protected final String customPath;
    protected final IuclidDefinitionCache definitionCache;
    protected final Set<String> processedVersions = new CopyOnWriteArraySet<>();
    protected final ObjectMapper mapper = new ObjectMapper();


    /**
     * Initialize a new instance of {@link CustomDefinitionCache} with a custom cache name and cache file path.
     * The custom cache path is resolved against the parent of the document definition directory for the cache directory
     * and against the version directory for the output directory.
     * When creating the instance, it also register this instance as the observer of {@link IuclidDefinitionCache}
     * and starts monitoring the cache directory for changes.
     *
     * @param customName {@link #customName}
     * @param customPath    {@link #customPath}
     * @param definitionCache {@link IuclidDefinitionCache}
     */
    public CustomDefinitionCache(String customName, String customPath, IuclidDefinitionCache definitionCache) {
        this.customName = customName;
        this.customPath = customPath;
        this.definitionCache = definitionCache;
        this.definitionCache.registerObserver(this, true);
        // Enable pretty-printing of JSON
        this.mapper.enable(SerializationFeature.INDENT_OUTPUT);
        getCachePath().ifPresent(path -> {
            // The shutdown hook interrupts this thread. If it is blocked in take(), the interrupt
            // arrives as an InterruptedException and is logged as severe on the way out.
            Thread monitorThread = new Thread(() -> monitorDirectory(path), "DirectoryMonitorThread");
            monitorThread.setDaemon(true);
            monitorThread.start();
            Runtime.getRuntime()
                    .addShutdownHook(new Thread(() -> {
                        monitorThread.interrupt();
                        logger.info(String.format("[%s CACHE] Monitoring of directory: %s stopped.", customName, path));
                    }));
        });
    }

    @Override
    public String getId() {
        // This uses the base class name, so every subclass reports the same id.
        return CustomDefinitionCache.class.getName();
    }

    @Override
    public void next(String version, IuclidDefinitionCacheEvent cacheEvent) {
        if (canHandleEvent(cacheEvent)) {
            initializeCache(version);
        }
    }

    /**
     * Watches the cache directory and re-initializes all processed versions whenever its content changes.
     *
     * @param caceDir The cache directory to watch.
     */
    public void monitorDirectory(Path caceDir) {
        // The watch covers only direct entries of the cache directory, not files inside
        // subdirectories.
        try (WatchService watchService = FileSystems.getDefault().newWatchService()) {
            // Register the directory with the WatchService
            caceDir.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);

            logger.info(String.format("[%s CACHE] Monitoring directory: %s", customName, caceDir));

            while (true) {
                if(Thread.currentThread().isInterrupted()) {
                    break;
                }
                // Wait for a key to be available
                WatchKey key = watchService.take();

                // Process events
                if (!key.pollEvents().isEmpty()) {
                    // Copy the set before clearing it, because clearing is what makes
                    // initializeCache reprocess every version instead of skipping it as already
                    // done.
                    Set<String> versions = new HashSet<>(processedVersions);
                    processedVersions.clear();
                    versions.forEach(this::initializeCache);
                }

                // Reset the key
                boolean valid = key.reset();
                // The key becomes invalid when the watched directory is deleted or no longer
                // reachable.
                if (!valid) {
                    logger.warning(String.format("[%s CACHE] Watch key is no longer valid. Stopping monitoring.", customName));
                    break;
                }
            }
        } catch (IOException | InterruptedException e) {
            logger.severe(String.format("[%s CACHE] An error occurred while monitoring directory %s (%s)", customName, caceDir, e.getMessage()));
        }
    }

    /**
     * Determines whether a file is a Definition document index that can be processed.
     *
     * @param path The file path.
     * @return {@code true} if the file is a regular file and ends with ".json".
     */
    protected boolean filterDefinitionFile(Path path) {
        // The suffix check is case-sensitive and applies to the whole path string.
        return Files.isRegularFile(path) && path.toString().endsWith(".json");
    }

    /**
     * Delete a definition index document file in the cache directory.
     *
     * @param docName the file name of the document definition
     * @throws IOException if file can not delete
     */
    public void deleteDefinition(String docName) throws IOException {
        // A missing cache directory or a missing file makes this a silent no-op.
        if (getCachePath().isEmpty()) return;
        Path path = getCachePath().get().resolve(docName);
        if (Files.isRegularFile(path)) {
            Files.delete(path);
        }
    }

    /**
     * Initializes the cache index if it has not been processed before.
     *
     * @param version The IUCLID API version identifier.
     */
    protected synchronized void initializeCache(String version) {
        // Synchronized because both the monitor thread and observer callbacks call this, and the
        // contains/process/add sequence must not interleave.
        try {
            if (!canInitialize()) {
                logger.severe(String.format("[%s CACHE] Can not initialize cache because directory does not exit.", customName));
                return;
            }
            // The version is not marked as processed here, so a later FINISH or
            // DOCUMENT_DEFINITIONS event can still initialize it.
            if (definitionCache.get(version) == null) {
                logger.warning(String.format("[%s CACHE] Document definition cache for version %s not initialized. Skip initialization of definition cache.", customName, version));
                return;
            }

            if (!processedVersions.contains(version)) {
                processCache(version);
                processedVersions.add(version);
            } else {
                logger.info(String.format("[%s CACHE] definition cache for version " + version + " already initialized", customName));
            }
        } catch (Exception e) {
            logger.severe(String.format("[%s CACHE] An error occurred while initializing cache for version %s (%s).", customName, version, e.getMessage()));
            // A version that failed is still marked as processed, so later events skip it. Only a
            // change in the cache directory, which clears the set, makes it run again.
            processedVersions.add(version);
        }
    }

    /**
     * Processes the data of the index meta data and generates the corresponding output.
     *
     * @param version The IUCLID API version identifier.
     */
    protected abstract void processCache(String version) throws Exception;

    /**
     * Deletes all regular files in the specified directory.
     *
     * @param outputPath The directory to clear.
     */
    protected void clearDirectory(Path outputPath) {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(outputPath)) {
            for (Path file : stream) {
                // Subdirectories and their contents are left in place. A failure stops the loop,
                // keeps the files already deleted and is only logged.
                if (Files.isRegularFile(file)) {
                    Files.delete(file);
                    logger.info(String.format("[%s CACHE] Deleted file: %s", customName, file));
                }
            }
        } catch (IOException e) {
            logger.severe(String.format("[%s CACHE] Failed to clear output directory %s (%s).", customName, outputPath, e.getMessage()));
        }
    }

    protected boolean canHandleEvent(IuclidDefinitionCacheEvent initEvent) {
        return initEvent == IuclidDefinitionCacheEvent.FINISH || initEvent == IuclidDefinitionCacheEvent.DOCUMENT_DEFINITIONS;
    }

    protected boolean canInitialize() {
        return getCachePath().isPresent() && getCachePath().get().toFile().exists();
    }

    protected Optional<Path> getCachePath() {
        return getDefinitionPath().map(path -> {
            // With the property "/data/defs" and customPath "meta", the cache directory is
            // "/data/meta", a sibling of the definition directory.
            Path cachePath = path.getParent().resolve(customPath);

            if (Files.notExists(cachePath)) {
                logger.info(String.format("[%s CACHE] Directory %s does not exist. Try to create.", customName, cachePath));
                try {
                    Files.createDirectories(cachePath);
                } catch (IOException e) {
                    logger.severe(String.format("[%s CACHE] Can not create directory %s (%s).", customName, cachePath, e.getMessage()));
                    // Returning null from the map function yields an empty Optional, so callers
                    // treat a directory that cannot be created like an unset property.
                    return null;
                }
            }

            return cachePath;
        });
    }

    protected Optional<Path> getOutputPath(String version) {
        return getDefinitionPath().map(path -> {
            // Unlike the cache path, this resolves inside the definition directory. "/data/defs"
            // with version "v1" and customPath "meta" gives "/data/defs/v1/meta".
            Path outputPath = path.resolve(version).resolve(customPath);

            if (Files.notExists(outputPath)) {
                logger.info(String.format("[%s CACHE] Output directory %s does not exist. Try to create.", customName, outputPath));
                try {
                    Files.createDirectories(outputPath);
                } catch (IOException e) {
                    logger.severe(String.format("[%s CACHE] Can not create output directory %s (%s).", customName, outputPath, e.getMessage()));
                    return null;
                }
            }

            return outputPath;
        });
    }


    protected Optional<Path> getDefinitionPath() {
        // The property is read on every call, and each path lookup may try to create its directory
        // again.
        String path = System.getProperty("iuclid.definition.cache");
        if (path != null) {
            return Optional.of(Paths.get(path));
        }

        return Optional.empty();
    }


}
