/*
 * Lists, stores and imports IUCLID exchange files kept under per-entity-type import directories,
 * where server imports read a shared directory and upload imports use a per-session subdirectory.
 * Directory paths all come from getImportDirectory, and caller-supplied file names go through
 * resolveImportFile so they stay inside it. importJobs clears earlier jobs, validates the client
 * and parent entity, and lets importFileAsJobs extract archives, group files by format and run one
 * format importer. It then turns each ImportJob into a Job with header, source, extension, merge
 * check and matching candidates, and only then passes every Job through the ContentInterceptor
 * into the job controller. When an HTTP session ends, its upload directories are deleted.
 */
package eu.gartario.esub.iuclid.job;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import eu.gartario.esub.iuclid.client.IuclidClient;
import eu.gartario.esub.iuclid.client.dto.AttachmentUploadInfo;
import eu.gartario.esub.iuclid.client.dto.EntityHeader;
import eu.gartario.esub.iuclid.client.dto.IuclidSettings;
import eu.gartario.esub.iuclid.client.entities.IuclidEntityType;
import eu.gartario.esub.iuclid.definition.IuclidDefinition;
import eu.gartario.esub.iuclid.definition.IuclidTypeIdentifier;
import eu.gartario.esub.iuclid.definition.intercept.ContentInterceptor;
import eu.gartario.esub.iuclid.exceptions.IuclidError;
import eu.gartario.esub.iuclid.exceptions.IuclidException;
import eu.gartario.esub.iuclid.ext.DocumentExtension;
import eu.gartario.esub.iuclid.ext.DocumentExtensionResolver;
import eu.gartario.esub.iuclid.io.CommonImportExportMeta;
import eu.gartario.esub.iuclid.io.CommonImporter;
import eu.gartario.esub.iuclid.io.ImportActionTypes;
import eu.gartario.esub.iuclid.io.ImportCollection;
import eu.gartario.esub.iuclid.io.ImportExportType;
import eu.gartario.esub.iuclid.io.ImportFile;
import eu.gartario.esub.iuclid.io.ImportFilePath;
import eu.gartario.esub.iuclid.io.ImportJob;
import eu.gartario.esub.iuclid.io.ImportSettings;
import eu.gartario.esub.iuclid.io.Importer;
import eu.gartario.esub.iuclid.io.json.JsonImporter;
import eu.gartario.esub.iuclid.io.util.DocumentMerger;
import eu.gartario.esub.iuclid.io.xml.XmlImportExportMeta;
import eu.gartario.esub.iuclid.io.xml.XmlImporter;
import eu.gartario.esub.iuclid.rs.WSSessionManager;
import eu.gartario.esub.iuclid.util.IuclidClientPool;
import eu.gartario.esub.iuclid.util.IuclidDefinitionManager;
import eu.gartario.esub.iuclid.util.SessionDestroyedEvent;

import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.event.Observes;
import jakarta.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * CDI dependent scope, so each injection point gets its own instance; the class keeps no
 * per-import state in fields, only injected collaborators and the mapper.
 */
@Dependent
public class IuclidJobImporter {

    private static final Logger logger = Logger.getLogger(IuclidJobImporter.class);

    /**
     * Entity types whose session upload directories clearUploadedImportsBySession removes when a
     * session is destroyed; a type missing here would leave its uploads on disk.
     */
    public static final IuclidEntityType[] IMPORT_ENTITY_TYPES = {
            IuclidEntityType.SUBSTANCE,
            IuclidEntityType.MIXTURE,
            IuclidEntityType.TEMPLATE,
            IuclidEntityType.LITERATURE,
            IuclidEntityType.REFERENCE_SUBSTANCE,
            IuclidEntityType.TEST_MATERIAL_INFORMATION
    };

    @Inject
    private IuclidJobController jobCtrl;

    @Inject
    private IuclidClientPool iuclidClientPool;

    @Inject
    private IuclidDefinitionManager defMgr;

    @Inject
    private WSSessionManager wsSessionMgr;

    /**
     * Used only to create the empty ObjectNode that serves as the merge target when importJobs
     * checks whether a MERGE document can be merged.
     */
    private final ObjectMapper om = new ObjectMapper();

    /**
     * Lists the calling session's uploads; the import.upload.help property is a format string that
     * receives the entity type as its argument.
     */
    public ImportCollection getUploadCollection(IuclidEntityType entityType, String sessionId) {
        Path importDir = getImportDirectory(entityType, ImportSelectionType.UPLOAD, sessionId);
        // getImportDirectory creates the directory when absent, so a first call returns an empty
        // collection instead of failing in Files.walk.
        ImportCollection imports = getCollection(importDir);
        imports.setHelpText(String.format(System.getProperty("import.upload.help"), entityType));
        return imports;
    }

    /**
     * Lists files shared on the server for all sessions; no session subdirectory is used here.
     */
    public ImportCollection getServerCollection(IuclidEntityType entityType) {
        Path importDir = getImportDirectory(entityType, ImportSelectionType.SERVER);
        ImportCollection imports = getCollection(importDir);
        imports.setHelpText(String.format(System.getProperty("import.server.help"), entityType));
        return imports;
    }

    /**
     * Walks the directory recursively and keeps only .ief and .ief.zip files, skipping files
     * directly inside an archive extraction directory (name ending in .ief.zip.ext, created by
     * importFileAsJobs) or directly inside a directory named attachments.
     */
    private ImportCollection getCollection(Path importDir) {

        ImportCollection imports = new ImportCollection();

        List<Path> importFiles = null;

        try (Stream<Path> walk = Files.walk(importDir)) {
            importFiles = walk
                    .filter(path -> Files.isRegularFile(path))
                    .filter(file -> !file.getParent().toString().endsWith(".ief.zip.ext"))
                    .filter(file -> !file.getParent().getFileName().toString().equals("attachments"))
                    .filter(file -> file.toString().endsWith(".ief") || file.toString().endsWith(".ief.zip"))
                    .toList();

        } catch (Exception ex) {
            // Any walk failure, including a missing or unreadable directory, is rethrown as an
            // import error with the original cause kept.
            throw new IuclidException(IuclidError.IE_4000_IMPORT, ex, ex.getMessage());
        }

        try {
            for (Path file : importFiles) {

                ImportFile importFile = new ImportFile();

                // Paths are reported relative to the import directory, e.g. <dir>/batch/a.ief
                // becomes batch/a.ief, which is the form importJobs and getImportLog accept back.
                Path importFilePath = importDir.relativize(file);
                importFile.setName(importFilePath.getFileName().toString());
                importFile.setPath(importFilePath.toString());
                // The id is the hash code of the relative path string, so the same file gets the
                // same id on every listing as long as its path does not change.
                importFile.setId(String.valueOf(importFile.getPath().hashCode()));
                importFile.setLastModified(Files.getLastModifiedTime(file).toInstant());

                Path importLogPath = getImportLogPath(file);
                if (Files.exists(importLogPath)) {
                    importFile.setLog(true);
                    importFile.setLastActivity(Files.getLastModifiedTime(importLogPath).toInstant());
                }

                imports.getFiles().add(importFile);
            }
        } catch (Exception ex) {
            throw new IuclidException(IuclidError.IE_4000_IMPORT, ex, ex.getMessage());
        }

        // Newest files first; files with equal modification times keep their walk order, because
        // List.sort is stable.
        imports.getFiles().sort(Comparator.comparing(ImportFile::getLastModified).reversed());
        return imports;
    }

    /**
     * info.getType() must be an exact IuclidEntityType constant name, otherwise valueOf throws
     * IllegalArgumentException before anything is written.
     */
    public Path putImportFile(AttachmentUploadInfo info, PipedInputStream pin, final String sessionId) throws IOException {

        IuclidEntityType entityType = IuclidEntityType.valueOf(info.getType());
        Path importDir = getImportDirectory(entityType, ImportSelectionType.UPLOAD, sessionId);
        // normalize() removes '..' segments, so a name such as ../other/x.ief resolves outside the
        // directory and fails the check below.
        Path importFile = importDir.resolve(info.getName()).normalize();
        // the uploaded file must stay inside the import directory
        if (!importFile.startsWith(importDir.normalize())) {
            throw new IOException("Invalid upload file name <" + info.getName() + ">");
        }

        // Files.newOutputStream creates or truncates the target, so re-uploading the same name
        // overwrites the earlier file; the copy reads the pipe until its writing side closes it.
        try (OutputStream fos = Files.newOutputStream(importFile)) {
            IOUtils.copy(pin, fos);
        }

        return importFile;
    }

    /**
     * Returns the lines of the import log next to the given file; a missing log surfaces as an
     * IOException wrapped in an IuclidException.
     */
    public List<String> getImportLog(IuclidEntityType entityType, ImportSelectionType selectionType, String sessionId, String importFile) {

        Path importDir = getImportDirectory(entityType, selectionType, sessionId);
        Path importFilePath = resolveImportFile(importDir, importFile);
        Path importLogPath = getImportLogPath(importFilePath);

        try {
            return FileUtils.readLines(importLogPath.toFile(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new IuclidException(IuclidError.IE_4000_IMPORT, ex, ex.getMessage());
        }
    }

    private Path getImportLogPath(Path importFilePath) {
        // Appends .log to the full file name, e.g. a.ief.zip gives a.ief.zip.log in the same
        // directory.
        return importFilePath.resolveSibling(importFilePath.getFileName().toString() + ".log");
    }

    // resolves a file name against an import directory; the result must stay inside that directory
    private Path resolveImportFile(Path importDir, String fileName) {
        // The containment check is made on normalized paths, but the path is returned as resolved,
        // so sub/../a.ief is accepted and returned with its '..' segment still in place.
        Path filePath = importDir.resolve(fileName);
        if (!filePath.normalize().startsWith(importDir.normalize())) {
            throw new IuclidException(IuclidError.IE_4000_IMPORT, "Invalid import file <" + fileName + ">");
        }
        return filePath;
    }

    //
    // A server import uses files provided on the server itself, read from the
    // directory given by system property import.server.dir.
    //
    // An upload import uses files uploaded by http clients, saved in the
    // directory given by system property import.upload.dir.
    //
    public Path getBaseImportDirectory(ImportSelectionType selectionType) {
        // Any selection type other than UPLOAD, including null, falls back to the server directory
        // property.
        String importDirPropertyKey = ImportSelectionType.UPLOAD.equals(selectionType) ? "import.upload.dir" : "import.server.dir";
        String importDir = System.getProperty(importDirPropertyKey);
        // isEmpty is true for both an unset property (null) and an empty value, so both are
        // reported as configuration errors.
        if (StringUtils.isEmpty(importDir)) {
            throw new IuclidException(IuclidError.IE_4000_IMPORT, "import directory <" + importDirPropertyKey + "> is empty");
        }

        return Paths.get(importDir);
    }

    //
    // access method to import dir for specific entity type and selection type (server or upload)
    //
    public Path getImportDirectory(IuclidEntityType entityType, ImportSelectionType selectionType) {
        // Passes no session id, so even for UPLOAD the result is the entity type directory shared
        // by all sessions.
        return getImportDirectory(entityType, selectionType, null);
    }

    // for upload imports, a non-null sessionIdAsSubDirName is appended to the resulting file path
    public Path getImportDirectory(IuclidEntityType entityType, ImportSelectionType selectionType, String sessionIdAsSubDirName) {
        return getImportDirectory(entityType, selectionType, sessionIdAsSubDirName, true);
    }

    /**
     * Builds <base>/<entityType> and, only for UPLOAD with a session id,
     * <base>/<entityType>/<sessionId>. With create false the path is returned unchecked, which
     * lets cleanup code test for it without creating it first.
     */
    public Path getImportDirectory(IuclidEntityType entityType, ImportSelectionType selectionType, String sessionIdAsSubDirName, boolean create) {
        Path baseImportDir = getBaseImportDirectory(selectionType);
        Path importPath = baseImportDir.resolve(entityType.toString());
        if (ImportSelectionType.UPLOAD.equals(selectionType) && sessionIdAsSubDirName != null) {
            importPath = importPath.resolve(sessionIdAsSubDirName);
        }
        if (!Files.exists(importPath) && create) {
            try {
                logger.info("Creating import directory <" + importPath + "> for entity <" + entityType + ">: " + importPath);
                Files.createDirectories(importPath);
            } catch (IOException iex) {
                throw new IuclidException(IuclidError.IE_4000_IMPORT, iex, "import directory <" + importPath + "> for entity <" + entityType + "> could not be created: " + iex.getMessage());
            }
        }

        // Catches the case where the path already exists as a regular file, which
        // createDirectories is not reached for.
        if (!Files.isDirectory(importPath) && create) {
            throw new IuclidException(IuclidError.IE_4000_IMPORT, "import directory <" + importPath + "> for entity <" + entityType + "> is not a directory: " + importPath);
        }

        return importPath;
    }

    public CommonImportExportMeta getImportFileMeta(IuclidClient client, IuclidEntityType entityType, ImportSelectionType selectionType,
                                                    String sessionId,
                                                    String filePathStr) throws Exception {

        // Reads format and type metadata with the definition cached for the client's IUCLID
        // version; the file name is first confined to the import directory.
        CommonImporter cmnImporter = new CommonImporter(defMgr.getCache().get(client.getVersion()));
        return cmnImporter.getMeta(client, entityType, resolveImportFile(getImportDirectory(entityType, selectionType, sessionId), filePathStr));
    }

    /**
     * Imports entity documents from the selected import file as jobs and adds them to the job controller.
     *
     * @return importedJobs
     * @throws Exception
     */
    public List<Job> importJobs(String sessionId,
                                String wsSessionId,
                                IuclidSettings iuclidSettings, IuclidEntityType entityType, ImportSelectionType selectionType,
                                ImportSettings importSettings)
            throws Exception {
        // Jobs matching this entity type, session and settings are cleared before any validation,
        // so a failing import still leaves that job list empty.
        jobCtrl.clearJobs(new JobsSelector(entityType, sessionId, iuclidSettings));
        Path importPath = getImportDirectory(entityType, selectionType, sessionId);
        Path filePath = resolveImportFile(importPath, importSettings.getFile());
        // Pairs the base directory for the selection type with the resolved file.
        ImportFilePath importFilePath = new ImportFilePath(getBaseImportDirectory(selectionType), filePath);
        IuclidClient client = iuclidClientPool.get(iuclidSettings);

        if (client == null) {
            throw new IuclidException(IuclidError.IE_3300_IUCLID_SESSION);
        }

        if (client.getVersion() == null) {
            throw new IuclidException(IuclidError.IE_3310_IUCLID_VERSION);
        }


        // Document-type entities are always imported below an existing parent entity, so its UUID
        // must be given and must exist on the server.
        if (IuclidEntityType.hasDocuments(entityType)) {
            if (importSettings.getParentEntityId() == null) {
                throw new IllegalArgumentException("No parent entity selected for importing IUCLID documents");
            }
            if (!client.existsByUuid(importSettings.getParentEntityId())) {
                throw new IllegalArgumentException("Parent entity selected for importing IUCLID documents does not exist");
            }
        }

        List<ImportJob> importJobs = importFileAsJobs(client, entityType, importSettings, wsSessionId, importFilePath);

        // If IUCLID runs in demo mode, use the same annotation for all imported jobs.
        String demoModeAnnotationId = null;
        // parseBoolean is true only for the text true in any case; any other value or an absent
        // property leaves demo mode off.
        boolean demoMode = Boolean.parseBoolean(System.getProperty("iuclid.demoMode", "false"));
        if (demoMode) {
            List<String> annotationIds = client.getOrCreateAnnotationsDemoMode();
            if (!annotationIds.isEmpty()) {
                // just pick the first one
                demoModeAnnotationId = annotationIds.getFirst();
            }
        }

        // All import jobs are handed to the resolver before the loop below asks it to resolve each
        // job's extension.
        IuclidDefinition def = defMgr.getCache().get(client.getVersion());
        DocumentExtensionResolver resolver = new DocumentExtensionResolver(client, def);
        resolver.addJobs(importJobs);

        // Looks up existing entities on the server that each job may match, within the chosen
        // parent entity when one is set.
        JobMatchingCandidateSearcher ucSearcher
                = new JobMatchingCandidateSearcher(client, entityType, importSettings.getParentEntityId());

        // convert now import jobs into regular jobs
        List<Job> importedJobs = new ArrayList<>();
        for (ImportJob importJob : importJobs) {

            JobSource source = new JobSource();
            // For archive imports the absolute path points at the .ief.zip, not at the extracted
            // entry.
            source.setAbsoluteFilePath(importJob.getArchiveFilePath() != null ? importJob.getArchiveFilePath() : importJob.getFilePath());
            source.setFilePath(importPath.relativize(importJob.getFilePath()).toString());
            // An extracted entry is reported relative to the import directory, e.g.
            // a.ief.zip.ext/x.ief; the line numbers below are joined as 3,7, or n/a when none were
            // recorded.
            source.setFileName(importJob.getFilePath().getFileName().toString());

            // todo try to get the line number here thru inspection
            source.setLineNumber(!importJob.getLineNumbers().isEmpty()
                    ? importJob.getLineNumbers().stream()
                    .map(Object::toString)
                    .collect(Collectors.joining(","))
                    : "n/a");

            EntityHeader header = new EntityHeader(importJob.getEntityType());
            // Header values depend on the entity type: literature reads
            // GeneralInfo.CompanyOwnerStudyNo and GeneralInfo.Name, reference substances read
            // ReferenceSubstanceName and Inventory.CASNumber, and all other types use the import
            // job's identifier for both. A missing required block becomes a job error instead of
            // an exception.
            if (IuclidEntityType.LITERATURE.equals(entityType)) {
                JsonNode generalInfo = importJob.getJson().get("GeneralInfo");
                if (generalInfo == null) {
                    importJob.addError("Block <GeneralInfo> does not exist");
                } else {
                    JsonNode studyNo = generalInfo.get("CompanyOwnerStudyNo");
                    // textValue() returns null for non-text nodes, so a numeric or object value
                    // leaves the identifier null rather than empty.
                    header.setIdentifier(studyNo != null ? studyNo.textValue() : "");
                    JsonNode name = generalInfo.get("Name");
                    header.setName(name != null ? name.textValue() : "");
                }
            } else if (IuclidEntityType.REFERENCE_SUBSTANCE.equals(entityType)) {
                JsonNode name = importJob.getJson().get("ReferenceSubstanceName");
                if (name == null) {
                    importJob.addError("Value <ReferenceSubstanceName> does not exist");
                } else {
                    header.setName(name.textValue());
                }

                // Inventory is optional; without it the header identifier stays unset, which is
                // then the identifier passed into the Job.
                JsonNode inventory = importJob.getJson().get("Inventory");
                if (inventory != null) {
                    JsonNode casNumber = inventory.get("CASNumber");
                    header.setIdentifier(casNumber != null ? casNumber.textValue() : "");
                }

            } else {
                header.setName(importJob.getIdentifier());
                header.setIdentifier(importJob.getIdentifier());
            }

            DocumentExtension docExt = resolver.resolveExtension(importJob.getExtension(), importJob.getEntityType(), null, importJob.getJson());
            // The Job keeps the header identifier as its identifier and carries the raw JSON
            // entity, which the ContentInterceptor later edits.
            Job importedJob = new Job(entityType, importJob.getId(), header.getIdentifier(), sessionId, client.getSettings(), header, source, importJob.getEntityType(), importJob.getJson(), docExt);

            if (importSettings.getParentEntityId() != null) {
                importedJob.setParentEntityId(importSettings.getParentEntityId());
            }

            if (demoModeAnnotationId != null) {
                importedJob.setDemoModeAnnotationId(demoModeAnnotationId);
            }

            // A MERGE job is test-merged into an empty object using the type definition; any
            // exception becomes a job error so the job is still listed.
            if (ImportActionTypes.MERGE.equals(importJob.getAction())) {
                importedJob.setTargetStatus(JobTargetStatus.MERGE);

                // check if the imported document can be merged at all
                try {
                    DocumentMerger.merge(
                            def.getTypeDefinitions().get(new IuclidTypeIdentifier(importJob.getEntityType())),
                            om.createObjectNode(),
                            importedJob.getEntity());
                } catch (Exception ex) {
                    importJob.addError("Imported document cannot not be merged: " + ex.getMessage());
                }
            }

            ucSearcher.fillInJob(importedJob);
            // A MERGE job needs something on the server to merge into, so it is flagged when
            // fillInJob found no matching candidate.
            if (JobTargetStatus.MERGE.equals(importedJob.getTargetStatus())
                    && importedJob.getMatchingCandidates().isEmpty()) {

                importJob.addError("No matching candidate found for job with " + importJob.getAction() + " action type");
            }

            // Errors are attached rather than thrown, so every import job becomes a Job and faulty
            // ones show their messages.
            if (importJob.hasErrors()) {
                importedJob.setImportError(importJob.getErrors());
            }

            importedJobs.add(importedJob);
        }

        // now add all the jobs to the jobController
        for (Job job : importedJobs) {
            // Jobs reach the controller only after all were built, so an exception in the first
            // loop adds none of them. interceptImport edits the entity in place, and the entity
            // must be an ObjectNode for the cast.
            ContentInterceptor contentInterceptor = new ContentInterceptor(defMgr.getCache().get(client.getVersion()));
            contentInterceptor.interceptImport(job.getHeader().toDocumentHeader(), (ObjectNode) job.getEntity());
            jobCtrl.addJob(job);
        }

        return importedJobs;
    }

    /**
     * Turns the selected file or archive into ImportJobs; the client's definition must already be
     * cached for its version.
     */
    private List<ImportJob> importFileAsJobs(final IuclidClient client,
                                             final IuclidEntityType entityType,
                                             final ImportSettings importSettings,
                                             final String wsSessionId,
                                             final ImportFilePath iFilePath) throws Exception {

        // get the definition that matches the client's version here,
        // so that we can share it with the various importers below.
        if (!defMgr.getCache().contains(client.getVersion())) {
            throw new IuclidException(IuclidError.IE_3320_IUCLID_CACHE, client.getVersion());
        }
        IuclidDefinition def = defMgr.getCache().get(client.getVersion());

        // todo this should be perhaps moved to the ImportSettings
        ImporterWSObserver importObserver = null;
        // Progress goes to a WebSocket session only when its id is known to the session manager;
        // otherwise the importers get a null observer.
        if (wsSessionId != null && wsSessionMgr.containsSession(wsSessionId)) {
            importObserver = new ImporterWSObserver(wsSessionMgr.getSession(wsSessionId));
        }

        CommonImporter cmnImporter = new CommonImporter(def);
        Map<ImportExportType, List<ImportFilePath>> importFilesByType = new LinkedHashMap<>();

        // Archives are recognized only by the .ief.zip suffix of the file name.
        boolean isArchiveImport = iFilePath.getFilePath().getFileName().toString().endsWith(".ief.zip");
        if (isArchiveImport) {
            // The archive is extracted into a sibling directory, e.g. a.ief.zip into
            // a.ief.zip.ext, deleted first so entries from an earlier extraction do not remain.
            Path zipExtractDir = iFilePath.getFilePath().getParent().resolve(iFilePath.getFilePath().getFileName().toString().replace(".ief.zip", ".ief.zip.ext"));
            if (Files.exists(zipExtractDir)) {
                FileUtils.deleteDirectory(zipExtractDir.toFile());
            }

            try (ZipFile zipFile = new ZipFile(iFilePath.getFilePath().toFile())) {
                Enumeration<? extends ZipEntry> entries = zipFile.entries();

                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    // The normalize and prefix check rejects entries such as ../x.ief that would
                    // be written outside the extraction directory; entries extracted before a
                    // rejected one stay on disk.
                    Path entryPath = zipExtractDir.resolve(entry.getName()).normalize();
                    // reject entries that would be extracted outside the extraction directory
                    if (!entryPath.startsWith(zipExtractDir.normalize())) {
                        throw new IOException("Invalid archive entry <" + entry.getName() + ">");
                    }

                    if (entry.isDirectory()) {
                        Files.createDirectories(entryPath);
                    } else {
                        // Ensure parent directories exist
                        Files.createDirectories(entryPath.getParent());

                        try (InputStream in = zipFile.getInputStream(entry);
                             OutputStream out = Files.newOutputStream(entryPath)) {
                            IOUtils.copy(in, out);
                        }
                    }
                }
            }

            List<Path> importableFilePaths;
            // Only .ief files at the top level of the extraction directory are imported; nested
            // files such as attachments are extracted but not listed here.
            try (Stream<Path> filePathsStream = Files.list(zipExtractDir)) {
                importableFilePaths = filePathsStream.filter(fp -> fp.getFileName().toString().endsWith(".ief")).toList();
            }
            for (Path importFilePath : importableFilePaths) {
                CommonImportExportMeta cmnMeta = cmnImporter.getMeta(client, entityType, importFilePath);

                // Skip files that do not match the import selection: with a parent entity
                // only documents are imported, without one only inventory entities.
                if (ImportExportType.XML.equals(cmnMeta.getFormat()) || ImportExportType.JSON.equals(cmnMeta.getFormat())) {
                    XmlImportExportMeta xmlMeta = (XmlImportExportMeta) cmnMeta;
                    IuclidTypeIdentifier typeId = new IuclidTypeIdentifier(xmlMeta.getType());

                    if ((importSettings.getParentEntityId() != null && !IuclidEntityType.isDocument(typeId.getMaintype()))
                            || (importSettings.getParentEntityId() == null && !IuclidEntityType.isInventory(typeId.getMaintype()))) {
                        // it does not match the import selection
                        continue;
                    }

                }

                // The entry path also records the extraction directory as its root.
                ImportFilePath iArchiveFilePath
                        = new ImportFilePath(iFilePath.getImportPath(), zipExtractDir, importFilePath);
                addImportFileWithMeta(importFilesByType, iArchiveFilePath, cmnMeta.getFormat());
            }

        } else {
            // A single file is grouped under its own detected format.
            CommonImportExportMeta cmnMeta = cmnImporter.getMeta(client, entityType, iFilePath.getFilePath());
            addImportFileWithMeta(importFilesByType, iFilePath, cmnMeta.getFormat());
        }

        // todo: introduce here a proxy importer that will handle the below calls in a unified way
        Importer csvImporter = new Importer(client, entityType, importSettings.getParentEntityId(), null, def);
        // All three importers share the client, entity type, parent entity and definition.
        XmlImporter xmlImporter = new XmlImporter(client, entityType, importSettings.getParentEntityId(), null, def);
        JsonImporter jsonImporter = new JsonImporter(client, entityType, importSettings.getParentEntityId(), null, def);


        List<ImportJob> importJobs = new ArrayList<>();
        // Only one format is imported per call, with XML first, then JSON, then CSV; an archive
        // holding XML and JSON files imports only the XML ones.
        if (importFilesByType.containsKey(ImportExportType.XML)) {
            importJobs.addAll(xmlImporter.importFiles(importFilesByType.get(ImportExportType.XML), importObserver));

        } else if (importFilesByType.containsKey(ImportExportType.JSON)) {
            importJobs.addAll(jsonImporter.importFiles(importFilesByType.get(ImportExportType.JSON), importObserver));

        } else {
            // A file of any other format matches none of the branches and yields no jobs.
            for (ImportFilePath importFilePath : importFilesByType.getOrDefault(ImportExportType.CSV, List.of())) {
                importJobs.addAll(csvImporter.importFile(importFilePath, importObserver));
            }
        }

        if (isArchiveImport) {
            // Every job from an archive records the archive path, which importJobs reports as the
            // job source's absolute path.
            importJobs.forEach(importJob -> importJob.setArchiveFilePath(iFilePath.getFilePath()));
        }

        return importJobs;
    }

    /**
     * Appends the path to its format's list, creating the list on first use; the LinkedHashMap
     * keeps formats in the order first seen.
     */
    private void addImportFileWithMeta(Map<ImportExportType, List<ImportFilePath>> importFilesByType,
                                       ImportFilePath iArchiveFilePath,
                                       ImportExportType format) {
        if (!importFilesByType.containsKey(format)) {
            importFilesByType.put(format, new ArrayList<>());
        }
        importFilesByType.get(format).add(iArchiveFilePath);
    }

    //
    // If a session is destroyed and a session-specific upload imports directory exists, then it will be deleted as well.
    //
    public void clearUploadedImportsBySession(@Observes SessionDestroyedEvent destroyedEvent) {

        // create is false so nothing is created just to be deleted. Each type is handled on its
        // own, so a failure is logged and the remaining types are still cleaned.
        for (IuclidEntityType iucEntType : IMPORT_ENTITY_TYPES) {
            try {
                Path sessionUploadImportPath = getImportDirectory(iucEntType, ImportSelectionType.UPLOAD, destroyedEvent.getHttpSessionId(), false);
                if (Files.exists(sessionUploadImportPath)) {
                    FileUtils.deleteDirectory(sessionUploadImportPath.toFile());
                }
            } catch (Exception ex) {
                logger.error("Could not delete import directory for destroyed session <" + destroyedEvent.getHttpSessionId() + ">:" + ex.getMessage(), ex);
            }
        }
    }


    public void clearImportDirectory(IuclidEntityType entityType, ImportSelectionType importSelectionType) throws IOException {
        // Without a session id this is the entity type directory itself; cleanDirectory keeps it
        // but removes everything inside, including all sessions' upload subdirectories.
        Path importPath = getImportDirectory(entityType, importSelectionType);
        FileUtils.cleanDirectory(importPath.toFile());
    }

}
