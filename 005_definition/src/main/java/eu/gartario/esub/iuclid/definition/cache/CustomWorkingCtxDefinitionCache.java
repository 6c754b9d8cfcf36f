/*
 * Loads custom working context definitions from the cache directory, one JSON file each, flags
 * each one as custom and keeps them per version in workingCtxDefinitionsByVersion.
 * getWorkingCtxDefinitions calls initializeCache for a version not yet in processedVersions before
 * reading the map. It returns an empty set for a null or unfilled version. Unlike the view cache,
 * the files are not checked against IUCLID types or written to an output directory, and the
 * version is not used when reading them.
 */
package eu.gartario.esub.iuclid.definition.cache;

import com.fasterxml.jackson.databind.ObjectMapper;

import eu.gartario.esub.iuclid.client.dto.WorkingContextAdmin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * Defines working contexts that are modified custom for reusing them in the ESUB outputs.
 */
public class CustomWorkingCtxDefinitionCache extends CustomDefinitionCache implements IuclidDefinitionCacheObserver {
	/**
	 * Filled only at the end of processCache; a version without an entry has no stored set.
	 */
	private final Map<String, Set<WorkingContextAdmin>> workingCtxDefinitionsByVersion = new ConcurrentHashMap<>();

	public CustomWorkingCtxDefinitionCache(final IuclidDefinitionCache definitionCache) {
		super("WORKINGCTX", "workingcontexts", definitionCache);
	}

	/* (non-Javadoc)
	 * @see eu.gartario.esub.iuclid.definition.cache.IuclidDefinitionCacheObserver#getId()
	 */
	@Override
	public String getId() {
		return CustomWorkingCtxDefinitionCache.class.getName();
	}

	/**
	 * @return the Working Context Definitions
	 */
	public Set<WorkingContextAdmin> getWorkingCtxDefinitions(final String version) {
		// A null version is never initialized and yields an empty set.
		if (version != null) {
			if (!processedVersions.contains(version)) {
				initializeCache(version);
			}
			if (workingCtxDefinitionsByVersion.containsKey(version)) {
				return workingCtxDefinitionsByVersion.get(version);
			}
		}
		return Collections.emptySet();
	}

	/* (non-Javadoc)
	 * @see eu.gartario.esub.iuclid.definition.cache.CustomDefinitionCache#processCache(java.lang.String)
	 */
	@Override
	protected void processCache(final String version) throws Exception {
		logger.info(String.format("[WORKINGCTX CACHE] Initializing workingcontext definition cache for version %s.", version));
		final Set<WorkingContextAdmin> importDefinitions = readWorkingContextDefinitions();
		logger.info(String.format("[WORKINGCTX CACHE] Processed %d definitions.", importDefinitions.size()));
		// Even an empty set is stored, so a version whose directory held no readable files still
		// gets an entry.
		workingCtxDefinitionsByVersion.put(version, importDefinitions);
	}

	private Set<WorkingContextAdmin> readWorkingContextDefinitions() {
		logger.info(String.format("[WORKINGCTX CACHE] Load working context definitions from '%s'.", getCachePath().map(Path::toString).orElse("No Path configured")));
		final Set<WorkingContextAdmin> wcDefinitions = new HashSet<>();
		final Path wcPath = getCachePath().get();
		try (final Stream<Path> files = Files.list(wcPath).filter(this::filterDefinitionFile)) {
			files.forEach(file -> {
				try {
					// The parsed definition has its context marked as custom before it is added to
					// the result.
					final WorkingContextAdmin wcDefinition = mapper.readValue(file.toFile(), WorkingContextAdmin.class);
					// mark definition as custom definition
					wcDefinition.getContext().setCustom(true);
					wcDefinitions.add(wcDefinition);
				} catch (final IOException e) {
					// An unparsable file is skipped with a warning, so one bad file does not stop
					// the others.
					logger.warning(String.format("[WORKINGCTX CACHE] Failed to parse file %s (%s)", file, e.getMessage()));
				}
			});
		} catch (final IOException e) {
			// A listing failure is only logged, and the set collected so far is still returned and
			// stored.
			logger.severe(String.format("[WORKINGCTX CACHE] Failed to read files from %s (%s)", wcPath, e.getMessage()));
		}
		return wcDefinitions;
	}

	/**
	 * Writes one definition pretty-printed into the cache directory. It does not change
	 * workingCtxDefinitionsByVersion.
	 */
	public void storeDefinition(final String filename, final WorkingContextAdmin wca) throws IOException {
		final ObjectMapper mapper = new ObjectMapper();
		final Path filePath = resolveCacheFile(filename);
		mapper.writerWithDefaultPrettyPrinter().writeValue(filePath.toFile(), wca);		
	}

	/**
	 * Rejects names that normalize to a path outside the cache directory or to the directory
	 * itself: with base /c, "../x.json" and "." fail, while "a/../b.json" becomes /c/b.json.
	 */
	private Path resolveCacheFile(final String filename) throws IOException {
		final Path base = getCachePath().get().toAbsolutePath().normalize();
		final Path filePath = base.resolve(filename).normalize();
		if (!filePath.startsWith(base) || filePath.equals(base)) {
			throw new IOException(String.format("Invalid definition file name '%s'", filename));
		}
		return filePath;
	}
	
	

}
