/*
 * Keeps parsed IUCLID definitions in memory, one per version, backed by a directory per version of
 * JSON files. Each JSON file has a sibling MD5 ".hash" file. When every file and hash matches, a
 * version is restored from disk; otherwise it is rebuilt from an IuclidClient, which first wipes
 * that version's directory. Optional xlsx reports and documentation are then generated and hashed
 * the same way. add marks a version in addingByVersion for its whole run, and stop removes that
 * mark so the next checkStoppedAdding aborts the run. Progress is pushed as events to global and
 * per-version observers, and the last event per version is remembered so observers that register
 * late can have it replayed.
 */
package eu.gartario.esub.iuclid.definition.cache;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.gartario.esub.iuclid.DocumentDefinition;
import eu.gartario.esub.iuclid.client.IuclidClient;
import eu.gartario.esub.iuclid.client.dto.AboutInfo;
import eu.gartario.esub.iuclid.client.entities.IuclidEntityType;
import eu.gartario.esub.iuclid.client.entities.TocNode;
import eu.gartario.esub.iuclid.client.entities.WorkingContextDefinition;
import eu.gartario.esub.iuclid.client.entities.phrases.PhraseGroupElem;
import eu.gartario.esub.iuclid.client.entities.phrases.PhraseGroupMapping;
import eu.gartario.esub.iuclid.definition.IuclidDefinition;
import eu.gartario.esub.iuclid.definition.IuclidTypeIdentifier;
import eu.gartario.esub.iuclid.definition.io.ExcelExporter;
import eu.gartario.esub.iuclid.definition.report.DefinitionReport;
import eu.gartario.esub.iuclid.definition.util.DefinitionJsonUtil;
import eu.gartario.esub.iuclid.exceptions.IuclidClientException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.transform.TransformerException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.ws.commons.schema.XmlSchemaSerializer;

/**
 * One instance owns one cache root, taken from the iuclid.definition.cache system property, plus
 * the phrasegroup mappings file found directly under that root.
 */
public class IuclidDefinitionCache {

  private static final Logger logger = Logger.getLogger(IuclidDefinitionCache.class.getName());

  //definition caches files
  public static final String CACHE_HASH = ".hash";
  /**
   * These five file names are exactly the set isCacheDirValid requires in a version directory, and
   * each must have a sibling file whose name is the file name plus ".hash".
   */
  public static final String CACHE_DEFINITION = "iuclid.definition.json";
  public static final String CACHE_PHRASEGROUP = "iuclid.phrasegroup.json";
  public static final String CACHE_TREE = "iuclid.tree.json";
  public static final String CACHE_WORKINGCONTEXT = "iuclid.workingcontext.json";
  public static final String CACHE_FIELD_DESCRIPTION = "iuclid.field.description.json";

  //report definition caches files (if enabled)
  public static final String REPORT_DEFINITION_PREFIX = "iip.definition";
  public static final String REPORT_PHRASEGROUP_PREFIX = "iip.phrasegroup";
  public static final String REPORT_COMPOSITION_PREFIX = "iip.composition";

  //iuclid definition documentation (if enabled)
  public static final String IEF_DOCUMENTATION_DIRECTORY = "documentation";

  //file ending of iip definition
  public static final String DOC_FILEEXT = "xlsx";

  public static final boolean DOCUMENTATION_FULL_FLAG = false;

  //phrasegroup mapping file
  public static final String PHRASEGROUP_MAPPINGS_DEFINITION = "phrasegroup.mappings.json";

  
  /**
   * Labels used only in log messages, keyed by file name for cache items and by prefix for
   * reports.
   */
  private static final Map<String, String> ITEM_NAMES;
  static {
    ITEM_NAMES = new HashMap<>();
    ITEM_NAMES.put(CACHE_DEFINITION, "definition");
    ITEM_NAMES.put(CACHE_PHRASEGROUP, "phrasegroup");
    ITEM_NAMES.put(CACHE_TREE, "tree");
    ITEM_NAMES.put(CACHE_WORKINGCONTEXT, "workingcontext");

    ITEM_NAMES.put(REPORT_DEFINITION_PREFIX, "definition report");
    ITEM_NAMES.put(REPORT_PHRASEGROUP_PREFIX, "phrasegroup report");
    ITEM_NAMES.put(REPORT_COMPOSITION_PREFIX, "composition report");
  }


  // Synchronized rather than concurrent, so a null version still just finds nothing.
  private final Map<String, IuclidDefinition> cache = Collections.synchronizedMap(new HashMap<>());

  /**
   * Root directory; each version is stored in a subdirectory named by its version string.
   */
  private final Path cachePath;

  /**
   * Read from iuclid.definition.report, which defaults to false.
   */
  private final boolean generateDefinitionReport;

  /**
   * Read from iuclid.definition.documentation, which defaults to true.
   */
  private final boolean generateDefinitionDocumentation;

  /**
   * Holds a version only while restoreCache is reading its files, so isRestoring can report it
   * without taking the instance lock.
   */
  private final ConcurrentHashMap<String, Boolean> restoringByVersion = new ConcurrentHashMap<>();

  /**
   * Presence of a key means an add for that version is running and has not been stopped; the
   * Boolean value itself is never read.
   */
  private final ConcurrentHashMap<String, Boolean> addingByVersion = new ConcurrentHashMap<>();

  /**
   * A copy-on-write list, so observers registered while an event is being dispatched do not
   * disturb the iteration in progress.
   */
  private final List<IuclidDefinitionCacheObserver> globalObservers = new CopyOnWriteArrayList<>();
  /**
   * Keyed by version and then by observer id, so registering a second observer with the same id
   * replaces the first.
   */
  private final ConcurrentHashMap<String, Map<String, IuclidDefinitionCacheObserver>>
      observersByVersion = new ConcurrentHashMap<>();

  /**
   * add clears its entry when it finishes, while a successful restoreCache leaves FINISH stored.
   */
  private final ConcurrentHashMap<String, IuclidDefinitionCacheEvent> lastEventByVersion =
      new ConcurrentHashMap<>();

  /**
   * Filled once in init and passed to every definition through addPhrasegroups; it stays empty if
   * the mappings file is absent or cannot be parsed.
   */
  private final List<PhraseGroupMapping> phrasegroupMappings = new ArrayList<>();

  private final boolean useInterceptor;
  private final ObjectMapper om = new ObjectMapper();

  /**
   * Same as passing true for useInterceptor.
   */
  public IuclidDefinitionCache() throws IOException {
    this(true);
  }
  /**
   * Boolean.parseBoolean treats any value other than a case-insensitive "true" as false, so a
   * misspelled property silently turns a feature off.
   */
  public IuclidDefinitionCache(boolean useInterceptor) throws IOException {
    this.useInterceptor = useInterceptor;
    String definitionPathStr = System.getProperty("iuclid.definition.cache");

    if (definitionPathStr == null) {
      throw new IOException("IUCLID Definition cache cannot be initialized. "
              + "System property to definition cache path must be set: iuclid.definition.cache");
    }
    this.cachePath = Paths.get(definitionPathStr);

    String definitionReportStr = System.getProperty("iuclid.definition.report", "false");
    this.generateDefinitionReport = Boolean.parseBoolean(definitionReportStr);

    String definitionDocStr = System.getProperty("iuclid.definition.documentation", "true");
    this.generateDefinitionDocumentation = Boolean.parseBoolean(definitionDocStr);

    init();
  }

  /**
   * Creates the cache root if needed. A failure to read the mappings file is logged instead of
   * thrown, so construction still succeeds with no mappings.
   */
  private void init() throws IOException {
    if (cachePath == null) {
      throw new IllegalArgumentException("Definition cache path is not set");
    }

    if (!Files.exists(cachePath)) {
      logger.info("Create IUCLID definition cache directory in path: " + cachePath);
      Files.createDirectories(cachePath);
    }

    final Path phrasegroupMappingsPath = cachePath.resolve(PHRASEGROUP_MAPPINGS_DEFINITION);
    if (Files.exists(phrasegroupMappingsPath)) {
      try {
        this.phrasegroupMappings.addAll(om.readValue(phrasegroupMappingsPath.toFile(), new TypeReference<List<PhraseGroupMapping>>() {
        }));
      } catch (Exception ex) {
        logger.log(Level.SEVERE, "Cannot read phrasegroup mappings: " + ex.getMessage(), ex);
      }
    }
  }

  /**
   * Synchronized, so restores on one instance run one at a time even across versions. Returns true
   * if the version is already in memory, false if any cache file is missing or fails its hash
   * check, and false after logging if anything fails while reading. Otherwise it rebuilds the
   * definition from the five files and sends FINISH.
   */
  public synchronized boolean restoreCache(String version) throws IOException {
    if (contains(version)) {
      return true;
    }

    Path versionCachePath = cachePath.resolve(version);
    if (!isCacheDirValid(versionCachePath)) {
      return false;
    }

    if (restoringByVersion.containsKey(version)) {
      throw new IOException("An Iuclid Definition is already being restored right now");
    }

    try {
      // Cleared in the finally block, so the mark goes away whether the restore succeeds or fails.
      restoringByVersion.put(version, true);

      logger.info("Restoring IUCLID definition cache for version: " + version);

      IuclidDefinition def = new IuclidDefinition(version, useInterceptor);

      try (Reader isReader = new InputStreamReader(Files.newInputStream(versionCachePath.resolve(CACHE_DEFINITION)), StandardCharsets.UTF_8)) {
        List<DocumentDefinition> docDefs = om.readValue(isReader, new TypeReference<List<DocumentDefinition>>() {});
        // Stop checks are turned off here because a restore is not tied to an add mark; with them
        // on, a restore outside add would throw at once.
        addDocumentDefinitions(def, docDefs, false);
      }
      try (Reader isReader = new InputStreamReader(Files.newInputStream(versionCachePath.resolve(CACHE_PHRASEGROUP)), StandardCharsets.UTF_8)) {
        Map<String, Set<PhraseGroupElem>> phrasegroups = om.readValue(isReader,
            new TypeReference<Map<String, Set<PhraseGroupElem>>>() {});

        // Same order as in createCache: document definitions first, then phrasegroups.
        addPhrasegroups(def, phrasegroups);
      }
      try (Reader isReader = new InputStreamReader(Files.newInputStream(versionCachePath.resolve(CACHE_TREE)), StandardCharsets.UTF_8)) {
        Map<String, TocNode> trees = om.readValue(isReader, new TypeReference<Map<String, TocNode>>() {});
        def.setTrees(trees);
      }
      try (Reader isReader = new InputStreamReader(Files.newInputStream(versionCachePath.resolve(CACHE_WORKINGCONTEXT)), StandardCharsets.UTF_8)) {
        List<WorkingContextDefinition> wcDefs = om.readValue(isReader, new TypeReference<List<WorkingContextDefinition>>() {});
        def.setWorkingContextDefinitions(wcDefs);
      }
      try (Reader isReader = new InputStreamReader(Files.newInputStream(versionCachePath.resolve(CACHE_FIELD_DESCRIPTION)), StandardCharsets.UTF_8)) {
        Map<String, Map<String, String>> fieldDescriptions = om.readValue(isReader, new TypeReference<Map<String, Map<String, String>>>() {});
        def.setFieldDescriptions(fieldDescriptions);
      }
      // If schema generation inside put throws, the catch below returns false and nothing is
      // stored in memory.
      put(version, def);
      sendEvent(version, IuclidDefinitionCacheEvent.FINISH);
    } catch (Exception ex) {
      logger.log(Level.SEVERE, "Cannot restore IUCLID definition cache for version <" + version + ">: "
          + ex.getMessage(), ex);
      return false;
    } finally {
      restoringByVersion.remove(version);
    }

    return true;
  }

  private void addPhrasegroups(IuclidDefinition def, Map<String, Set<PhraseGroupElem>> phrasegroups) {
    def.setPhrasegroups(phrasegroups, this.phrasegroupMappings);
  }

  /**
   * Reports and documentation count as valid when their generation is switched off, so with both
   * off this is true exactly when the version is in memory.
   */
  public boolean isFullyImported(String version) {
    return contains(version) && isReportingValid(version) && isDocumentationValid(version);
  }

  /**
   * Stops at the first missing or mismatched file; field descriptions are required even though
   * ITEM_NAMES has no label for them.
   */
  private boolean isCacheDirValid(Path versionCachePath) {
    return isCacheItemValid(versionCachePath, CACHE_DEFINITION)
        && isCacheItemValid(versionCachePath, CACHE_PHRASEGROUP)
        && isCacheItemValid(versionCachePath, CACHE_FIELD_DESCRIPTION)
        && isCacheItemValid(versionCachePath, CACHE_TREE)
        && isCacheItemValid(versionCachePath, CACHE_WORKINGCONTEXT);
  }

  public boolean isReportingValid(String version) {
    if (!this.generateDefinitionReport) {
      return true;
    }

    return isCacheReportValid(version, REPORT_DEFINITION_PREFIX)
        && isCacheReportValid(version, REPORT_PHRASEGROUP_PREFIX)
        && isCacheReportValid(version, REPORT_COMPOSITION_PREFIX);
  }

  /**
   * Needs the directory, its hash file and a freshly computed combined hash that matches the
   * stored text, ignoring case; any exception yields false after logging.
   */
  private boolean isDocumentationValid(String version) {
    if (!this.generateDefinitionDocumentation) {
      return true;
    }

    final Path docPath = this.cachePath.resolve(version).resolve(IEF_DOCUMENTATION_DIRECTORY);
    if (!Files.exists(docPath) || !Files.isDirectory(docPath)) {
      return false;
    }
    try {
      Path docHashPath = docPath.resolve(hashName(IEF_DOCUMENTATION_DIRECTORY));
      if (!Files.exists(docHashPath)) {
        logger.warning("MD5 hash file for of documentation file does not exist: " + docHashPath);
        return false;
      }

      final String docFilesHashes = calculateDocFilesHash(docPath);

      String docHash = new String(Files.readAllBytes(docHashPath), StandardCharsets.UTF_8);
      if (docHash.equalsIgnoreCase(docFilesHashes)) {
        return true;
      } else {
        logger.warning("MD5 hash of documentation file does not match: " + docHashPath);
        return false;
      }

    } catch (Exception ex) {
      logger.log(Level.SEVERE, "Cannot read and compare hashes of documentation files in <"
          + docPath + ">: " + ex.getMessage(), ex);
      return false;
    }

  }

  /**
   * Hashes each xlsx file in sorted path order and concatenates the hex strings, then hashes that
   * string. For files a and b with hashes ha and hb, the result is md5Hex(ha + hb). Sorting makes
   * the result independent of listing order. Only files directly in the directory are read. The
   * hash file does not end in xlsx, so it never feeds its own input.
   */
  private String calculateDocFilesHash(Path docPath) throws IOException {
    try (final Stream<Path> docFiles = Files.list(docPath)
        .filter(f -> f.getFileName().toString().endsWith(DOC_FILEEXT))
        .sorted()) {
      final String docFilesHashes = DigestUtils.md5Hex(docFiles.map(f ->
          {
            try (InputStream is = new FileInputStream(f.toFile())) {
              return DigestUtils.md5Hex(is);
            } catch (IOException ex) {
              // Lets the IOException escape the stream lambda unchecked; isDocumentationValid
              // catches it through its Exception handler.
              return ExceptionUtils.rethrow(ex);
            }
          })
          .collect(Collectors.joining("")));
      return docFilesHashes;
    }
  }

  /**
   * Looks up the label by the report prefix, because the file name itself contains the version.
   */
  private boolean isCacheReportValid(String version, String reportItem) {
    return isCacheItemValid(cachePath.resolve(version), getReportName(version, reportItem), ITEM_NAMES.get(reportItem));
  }

  private boolean isCacheItemValid(Path versionCachePath, String cacheItem) {
    return isCacheItemValid(versionCachePath, cacheItem, ITEM_NAMES.get(cacheItem));
  }

  /**
   * The stored hash must equal the hex MD5 of the current file content with nothing extra, such as
   * a trailing newline, because only letter case is ignored. Any I/O error counts as invalid.
   */
  private boolean isCacheItemValid(Path versionCachePath, String cacheItem, String name) {

    if (!Files.exists(versionCachePath.resolve(cacheItem))
        || !Files.exists(versionCachePath.resolve(hashName(cacheItem)))) {
      return false;
    }

    try (InputStream is = Files.newInputStream(versionCachePath.resolve(cacheItem))) {
      Path hashFile = versionCachePath.resolve(hashName(cacheItem));
      if (!Files.exists(hashFile)) {
        logger.warning("MD5 hash file for " + name + " file does not exist: " + hashFile);
      }

      String defHash = new String(Files.readAllBytes(hashFile), StandardCharsets.UTF_8);
      if (defHash.equalsIgnoreCase(DigestUtils.md5Hex(is))) {
        return true;
      } else {
        logger.warning("MD5 hash of " + name + " file does not match: " + versionCachePath.resolve(cacheItem));
        return false;
      }

    } catch (IOException ex) {
      logger.log(Level.SEVERE, "Cannot read and compare hash of " + name + " file <"
          + versionCachePath.resolve(cacheItem) + ">: " + ex.getMessage(), ex);
      return false;
    }
  }

  
  /**
   * Global observers receive events for every version. With repeatLastEvent, each version's
   * remembered event is replayed to this new observer alone.
   */
  public void registerObserver(IuclidDefinitionCacheObserver observer, boolean repeatLastEvent) {
    globalObservers.add(observer);

    if (repeatLastEvent) {
      lastEventByVersion.forEach(observer::next);
    }
  }

  public void registerObserver(String version, IuclidDefinitionCacheObserver observer) {
    registerObserver(version, observer, false);
  }

  /**
   * The replay goes through sendEvent, so every observer of that version and every global observer
   * gets the event again, not only the new one.
   */
  public void registerObserver(String version, IuclidDefinitionCacheObserver observer, boolean repeatLastEvent)  {
    observersByVersion.computeIfAbsent(version, v -> new ConcurrentHashMap<>())
        .put(observer.getId(), observer);

    if (repeatLastEvent && lastEventByVersion.containsKey(version)) {
      sendEvent(version, lastEventByVersion.get(version));
    }
  }

  /**
   * Does nothing for an unknown version; the per-version map is kept even after it becomes empty.
   */
  public void unregisterObserver(String version, String observerId) {
    if (!observersByVersion.containsKey(version)) {
      return;
    }

    observersByVersion.get(version).remove(observerId);
  }

  public boolean contains(String version) {
    return cache.containsKey(version);
  }

  /**
   * Returns null for a version that has been neither restored nor added.
   */
  public IuclidDefinition get(String version) {
    return cache.get(version);
  }

  /**
   * Generates the schema before storing, so get never returns a definition without one, and a
   * failure leaves the map unchanged.
   */
  private void put(String version, IuclidDefinition def) throws XmlSchemaSerializer.XmlSchemaSerializerException {
    def.generateSchema();
    cache.put(version, def);
  }

  /**
   * putIfAbsent allows one add per version at a time; a second caller gets an IOException.
   * Observers always see ADD, then the step events, then FINISH or FINISH_ERROR. After stop, the
   * next step's checkStoppedAdding throws IllegalStateException, which ends the run with
   * FINISH_ERROR.
   */
  public IuclidDefinition add(AboutInfo about, IuclidClient client) throws IuclidClientException,
      IOException, TransformerException, XmlSchemaSerializer.XmlSchemaSerializerException {
    if (addingByVersion.putIfAbsent(about.getVersion(), true) != null) {
      throw new IOException("An Iuclid Definition is already being added right now");
    }

    Exception cacheEx = null;

    try {
      sendEvent(about.getVersion(), IuclidDefinitionCacheEvent.ADD);
      return addThreadSafe(about, client);
    } catch (Exception ex) {
      cacheEx = ex;
      throw ex;
    } finally {
      sendEvent(about.getVersion(),
          cacheEx != null ? IuclidDefinitionCacheEvent.FINISH_ERROR : IuclidDefinitionCacheEvent.FINISH);

      // Removed after the final event is sent, so a later registration with repeatLastEvent
      // replays nothing for this version.
      lastEventByVersion.remove(about.getVersion());
      addingByVersion.remove(about.getVersion());
    }
  }

  /**
   * Public, but the rebuild, report and documentation steps call checkStoppedAdding. Without the
   * add mark that add sets, these throw IllegalStateException; only the pure restore path works
   * without it.
   */
  public IuclidDefinition addThreadSafe(AboutInfo about, IuclidClient client) throws IuclidClientException, IOException, TransformerException, XmlSchemaSerializer.XmlSchemaSerializerException {

    IuclidDefinition def = null;

    // Rebuilds from the client only when a required file is missing or fails its hash check.
    // Otherwise the definition held in memory, restored from disk if needed, is used.
    if (!isCacheDirValid(cachePath.resolve(about.getVersion())) || !restoreCache(about.getVersion())) {
      def = createCache(about, client);
    } else {
      def = get(about.getVersion());
    }

    // Stores the definition whichever branch produced it, generating its schema on the way in.
    put(about.getVersion(), def);

    // Each optional output is regenerated only when it is switched on and its files or hashes no
    // longer match.
    if (generateDefinitionReport && !isReportingValid(about.getVersion())) {
      checkStoppedAdding(about.getVersion());
      createReports(def, about);
    }

    if (this.generateDefinitionDocumentation && !isDocumentationValid(about.getVersion())) {
      checkStoppedAdding(about.getVersion());
      createDocumentation(def, about, client);
    }
    return def;
  }

  /**
   * Deletes and recreates the documentation directory, then writes one template per document
   * definition. Files are named from each definition's own version and identifier. The combined
   * hash is written only after every file, so a run that fails midway leaves no matching hash and
   * is regenerated next time.
   */
  private void createDocumentation(IuclidDefinition def, AboutInfo about, IuclidClient client) throws IOException {
    Path iefDocuPath = cachePath.resolve(about.getVersion()).resolve(IEF_DOCUMENTATION_DIRECTORY);
    logger.info("Create IEF document definition documentation for version " + about.getVersion() + ": " + iefDocuPath);
    sendEvent(about.getVersion(), IuclidDefinitionCacheEvent.IEF_DOCUMENTATION);
    if (Files.exists(iefDocuPath)) {
      FileUtils.deleteDirectory(iefDocuPath.toFile());
    }
    Files.createDirectories(iefDocuPath);

    ExcelExporter xlsxExporter = new ExcelExporter(client, def.getPhrasegroups());
    for (DocumentDefinition docDef : def.getDocumentDefinitions().values()) {
      // Document definitions whose main type is custom get no template.
      if (IuclidEntityType.isCustom(new IuclidTypeIdentifier(docDef).getMaintype())) {
        continue;
      }
      Path docDefPath = iefDocuPath.resolve(getReportName(docDef.getVersion(), docDef.getIdentifier()));
      Files.write(docDefPath, xlsxExporter.generateTemplate(docDef));
    }

    final String docFilesHashes = calculateDocFilesHash(iefDocuPath);
    Files.write(iefDocuPath.resolve(hashName(IEF_DOCUMENTATION_DIRECTORY)),
        docFilesHashes.getBytes(StandardCharsets.UTF_8));
    logger.info("Finished IEF document definition documentation for version " + about.getVersion() + ": " + iefDocuPath);
  }

  /**
   * Writes the three reports in a fixed order, each followed by its hash. The MD5 is taken from
   * the in-memory bytes, which equal the file content just written. A failure partway leaves the
   * later reports missing, so isReportingValid stays false.
   */
  private void createReports(IuclidDefinition def, AboutInfo about) throws IuclidClientException, IOException {
    byte[] reportData;
    Path versionCachePath = cachePath.resolve(about.getVersion());
    DefinitionReport report = new DefinitionReport(def, about);
    Path defReportPath = versionCachePath.resolve(getReportName(about.getVersion(), REPORT_DEFINITION_PREFIX));
    logger.info("Create Definition report for version " + about.getVersion() + ": " + defReportPath);
    sendEvent(about.getVersion(), IuclidDefinitionCacheEvent.REPORT_DEFINITIONS);
    reportData = report.reportDefinitionsAsXlsx();
    Files.write(defReportPath, reportData);
    Files.write(versionCachePath.resolve(hashName(defReportPath.getFileName().toString())),
        DigestUtils.md5Hex(reportData).getBytes(StandardCharsets.UTF_8));
    logger.info("Finished creating Definition report");

    Path pgReportPath = versionCachePath.resolve(getReportName(about.getVersion(),
        REPORT_PHRASEGROUP_PREFIX));
    logger.info("Create Phrasegroup report for version " + about.getVersion() + ": " + pgReportPath);
    sendEvent(about.getVersion(), IuclidDefinitionCacheEvent.REPORT_PHRASEGROUPS);
    reportData = report.reportPhrasegroupsAsXlsx();
    Files.write(pgReportPath, reportData);
    Files.write(versionCachePath.resolve(hashName(pgReportPath.getFileName().toString())),
        DigestUtils.md5Hex(reportData).getBytes(StandardCharsets.UTF_8));
    logger.info("Finished creating Phrasegroup report");

    Path pgCompPath = versionCachePath.resolve(getReportName(about.getVersion(),
        REPORT_COMPOSITION_PREFIX));
    logger.info("Create Composition report for version " + about.getVersion() + ": " + pgCompPath);
    sendEvent(about.getVersion(), IuclidDefinitionCacheEvent.REPORT_COMPOSITIONS);
    reportData = report.reportCompositionsAsXlsx();
    Files.write(pgCompPath, reportData);
    Files.write(versionCachePath.resolve(hashName(pgCompPath.getFileName().toString())),
        DigestUtils.md5Hex(reportData).getBytes(StandardCharsets.UTF_8));
    logger.info("Finished creating Composition report");
  }

  /**
   * Fetches every part from the client, writing each to disk with its hash before moving on, with
   * stop checks between steps. The field description file is written last and isCacheDirValid
   * requires it, so an aborted build never looks complete.
   */
  IuclidDefinition createCache(AboutInfo about, IuclidClient client) throws IOException, IuclidClientException, TransformerException {
    checkStoppedAdding(about.getVersion());
    IuclidDefinition def = new IuclidDefinition(about.getVersion(), useInterceptor);
    Path versionCachePath = cachePath.resolve(about.getVersion());
    // Wiping the whole version directory also removes old reports and documentation, so they get
    // regenerated as well.
    if (Files.exists(versionCachePath)) {
      FileUtils.deleteDirectory(versionCachePath.toFile());
    }
    Files.createDirectories(versionCachePath);

    checkStoppedAdding(about.getVersion());
    logger.info("Retrieve all definitions for IUCLID " + about.getVersion());
    sendEvent(about.getVersion(), IuclidDefinitionCacheEvent.DOCUMENT_DEFINITIONS);
    List<DocumentDefinition> docDefs = client.getItemDocuments();
    logger.info("Save definitions to " + versionCachePath.resolve(CACHE_DEFINITION));
    saveAsJsonToFile(versionCachePath, CACHE_DEFINITION, docDefs);
    // true turns on a stop check before each document definition is added.
    addDocumentDefinitions(def, docDefs, true);

    checkStoppedAdding(about.getVersion());
    logger.info("Retrieve all phrasegroups for IUCLID " + about.getVersion());
    sendEvent(about.getVersion(), IuclidDefinitionCacheEvent.PHRASEGROUPS);
    // Phrasegroups are collected from the type definitions that addDocumentDefinitions just
    // filled, so this step must come after it.
    Map<String, Set<PhraseGroupElem>> phrases = DefinitionJsonUtil.getPhrasegroups(client, def.getTypeDefinitions().values());
    logger.info("Save phrasegroups to " + versionCachePath.resolve(CACHE_PHRASEGROUP));
    saveAsJsonToFile(versionCachePath, CACHE_PHRASEGROUP, phrases);

    addPhrasegroups(def, phrases);

    logger.info("Retrieve all trees for IUCLID " + about.getVersion());
    checkStoppedAdding(about.getVersion());
    sendEvent(about.getVersion(), IuclidDefinitionCacheEvent.TREES);
    def.setTrees(client.getTrees());
    logger.info("Save trees to " + versionCachePath.resolve(CACHE_TREE));
    saveAsJsonToFile(versionCachePath, CACHE_TREE, def.getTrees());


    logger.info("Retrieve all working context definitions for IUCLID " + about.getVersion());
    checkStoppedAdding(about.getVersion());
    sendEvent(about.getVersion(), IuclidDefinitionCacheEvent.WORKING_CONTEXTS);
    def.setWorkingContextDefinitions(client.getWorkingContextDefinitions());
    logger.info("Save working context definitions to " + versionCachePath.resolve(CACHE_WORKINGCONTEXT));
    saveAsJsonToFile(versionCachePath, CACHE_WORKINGCONTEXT, def.getWorkingContextDefinitions());

    logger.info("Retrieve all field descriptions for IUCLID " + about.getVersion());
    sendEvent(about.getVersion(), IuclidDefinitionCacheEvent.FIELD_DESCRIPTIONS);
    // Checks for stop before each request, so stopping takes effect between documents.
    for (DocumentDefinition docDef : docDefs) {
      checkStoppedAdding(about.getVersion());
      logger.log(Level.FINE, "Retrieve field description <" + docDef.getIdentifier() + "> for IUCLID " + about.getVersion());
      try {
        def.addFieldDescription(docDef.getIdentifier(), client.web().getFieldDescriptions(docDef.getIdentifier()));
      } catch (IuclidClientException ex) {
        // A 404 means no description exists for this document; nothing is added for it and the
        // loop goes on. Any other client error is logged and ends the build.
        if (ex.getResponseCode() == 404) {
          logger.log(Level.FINE, "Could not find field description <" + docDef.getIdentifier() + "> for IUCLID "
              + about.getVersion());
          continue;
        }
        logger.log(Level.SEVERE, "Could not retrieve field description <" + docDef.getIdentifier() + "> for IUCLID "
            + about.getVersion() + ": " + ex.getMessage(), ex);
        throw ex;
      }
    }
    logger.info("Save field descriptions to " + versionCachePath.resolve(CACHE_FIELD_DESCRIPTION));
    saveAsJsonToFile(versionCachePath, CACHE_FIELD_DESCRIPTION, def.getFieldDescriptions());

    return def;
  }

  /**
   * Here cachePath is the version directory passed in, not the field. The file is read back after
   * writing so the hash covers exactly the bytes on disk. writeString stores only the hex string,
   * with no newline, which matches the comparison in isCacheItemValid.
   */
  private void saveAsJsonToFile(Path cachePath, String fileName, Object json) throws IOException {
    try (OutputStream fos = Files.newOutputStream(cachePath.resolve(fileName))) {
      om.writeValue(fos, json);
    }

    try (InputStream fis = Files.newInputStream(cachePath.resolve(fileName))) {
      Files.writeString(cachePath.resolve(hashName(fileName)), DigestUtils.md5Hex(fis));
    }
  }

  private void addDocumentDefinitions(IuclidDefinition def, List<DocumentDefinition> docDefs, boolean isAdding) throws JsonProcessingException, TransformerException {
    for (DocumentDefinition docDef : docDefs) {
      if (isAdding) {
        checkStoppedAdding(def.getVersion());
      }
      def.addDocumentDefinition(docDef);
    }
  }

  /**
   * Per-version observers come first, and their exceptions are logged and swallowed. Global
   * observers follow, and then the event is recorded as the version's last event.
   */
  private void sendEvent(String version, IuclidDefinitionCacheEvent event) {
    if (observersByVersion.containsKey(version)) {
      Map<String, IuclidDefinitionCacheObserver> observers = observersByVersion.get(version);
      for (IuclidDefinitionCacheObserver obs : observers.values()) {
        try {
          obs.next(version, event);
        } catch (Exception ex) {
          logger.log(Level.SEVERE, "Cannot send next cache event " + event + " for version " + version
              + " to observer " + obs.getId() + ": " + ex.getMessage(), ex);
        }
      }
    }

    // Exceptions from global observers are not caught here and propagate to whoever sent the
    // event.
    this.globalObservers.forEach(observer -> observer.next(version, event));

    lastEventByVersion.put(version, event);
  }

  /**
   * Only removes the add mark; a client call already in progress finishes, and the run aborts at
   * its next checkStoppedAdding. Restores are not affected.
   */
  public void stop(String version) {
    if (isAdding(version)) {
      addingByVersion.remove(version);
    }
  }

  public boolean isRestoring(String version) {
    return restoringByVersion.containsKey(version);
  }

  public boolean isAdding(String version) {
    return addingByVersion.containsKey(version);
  }

  private void checkStoppedAdding(String version) {
    if (!isAdding(version)) {
      throw new IllegalStateException("Version " + version + " has been stopped adding to cache. Please verify/change your settings and save to retry.");
    }
  }

  /**
   * For example, version "v1" with name "iip.composition" gives "iip.composition.v1.xlsx".
   */
  private String getReportName(String version, String name) {
    return name + "." + version + "." + DOC_FILEEXT;
  }

  /**
   * For example, "iuclid.tree.json" becomes "iuclid.tree.json.hash".
   */
  public String hashName(String name) {
    return name + CACHE_HASH;
  }

  /**
   * Returns the field itself, so changes to the list affect every later setPhrasegroups call.
   */
  public List<PhraseGroupMapping> getPhrasegroupMappings() {
    return phrasegroupMappings;
  }

}
