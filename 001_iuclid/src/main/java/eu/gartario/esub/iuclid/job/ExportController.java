/*
 * Prepares document exports in two phases. create fetches the requested documents and their
 * attachment metadata through the client, stores them as an ExportPackage in an in-memory map and
 * returns its token. exportToDownload or exportToFilesystem later looks the package up by the
 * token id, downloads the attachment files, and renders the documents as CSV text, XML or JSON. It
 * then either packs the results into a zip or writes them into a directory. When a known
 * web-socket session id is given, progress events are sent for collecting, attachment download and
 * generation; temporary files are removed on failure, and cleanup drops packages older than the
 * threshold.
 */
package eu.gartario.esub.iuclid.job;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import eu.gartario.esub.iuclid.DocumentDefinition;
import eu.gartario.esub.iuclid.client.IuclidClient;
import eu.gartario.esub.iuclid.client.dto.AttachmentInfo;
import eu.gartario.esub.iuclid.client.dto.DocumentIdentifier;
import eu.gartario.esub.iuclid.client.entities.DocumentEnvelope;
import eu.gartario.esub.iuclid.client.entities.DocumentHeader;
import eu.gartario.esub.iuclid.definition.IuclidDefinition;
import eu.gartario.esub.iuclid.definition.IuclidDefinitionSchema;
import eu.gartario.esub.iuclid.definition.intercept.ContentInterceptor;
import eu.gartario.esub.iuclid.exceptions.IuclidClientException;
import eu.gartario.esub.iuclid.exceptions.IuclidError;
import eu.gartario.esub.iuclid.exceptions.IuclidException;
import eu.gartario.esub.iuclid.io.ExportDocument;
import eu.gartario.esub.iuclid.io.Exporter;
import eu.gartario.esub.iuclid.io.ExporterEvent;
import eu.gartario.esub.iuclid.io.ExporterObserver;
import eu.gartario.esub.iuclid.io.ImportExportType;
import eu.gartario.esub.iuclid.io.json.JsonExporter;
import eu.gartario.esub.iuclid.io.util.DocumentTraverseUtil;
import eu.gartario.esub.iuclid.io.xml.XmlExporter;
import eu.gartario.esub.iuclid.rs.WSSessionManager;
import eu.gartario.esub.iuclid.util.IuclidDefinitionManager;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.ws.commons.schema.XmlSchemaSerializer;
import org.jboss.logging.Logger;
import org.xml.sax.SAXException;

@ApplicationScoped
public class ExportController {

    private static final Logger logger = Logger.getLogger(ExportController.class);

    /**
     * Supplies the definition cached for the client's version, which provides document
     * definitions, attachment definitions and schemas.
     */
    @Inject
    private IuclidDefinitionManager defMgr;

    /**
     * A null or unknown session id means no observer is created and no progress is reported.
     */
    @Inject
    private WSSessionManager wsSessionMgr;

    public static String XSD_DIRECTORY = "xsd";
    /**
     * Age limit in minutes for stored packages; cleanup removes only packages strictly older than
     * this.
     */
    public static int CLEANUP_THRESHHOLD_MINUTES = 60;


    /**
     * Holds every package created and not yet cleaned up, keyed by package id; a concurrent map
     * because create, get and cleanup may run on different threads.
     */
    private Map<String, ExportPackage> packages = new ConcurrentHashMap<>();

    /**
     * Collects all requested documents up front so that the later export calls work only on the
     * stored package; returns the token whose id keys the package.
     */
    public ExportToken create(String wsSessionId, IuclidClient client, ExportDescription exportDesc) throws IuclidClientException, IOException {
        IuclidDefinition def = defMgr.getCache().get(client.getVersion());
        ObjectMapper om = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Gather the documents
        DocumentIdentifier parentIdentifier = null;
        boolean hasParentTarget = false;
        // Only the first identifier is used: its id and type become the parent identifier, and the
        // rest of the loop does nothing.
        for (DocumentIdentifier docIdentifier : exportDesc.getIdentifiers()) {
            if (parentIdentifier == null) {
                parentIdentifier = new DocumentIdentifier();
                parentIdentifier.setId(docIdentifier.getId());
                parentIdentifier.setType(docIdentifier.getType());
                // When the first entry is itself a child document rather than the parent, the
                // parent must be fetched separately below.
                if (!docIdentifier.isParentDocument()) {
                    hasParentTarget = true;
                }
            }
        }

        ExporterWSObserver exportObserver = null;
        if (wsSessionId != null && wsSessionMgr.containsSession(wsSessionId)) {
            exportObserver = new ExporterWSObserver(wsSessionMgr.getSession(wsSessionId));
        }

        List<ExportDocument> exportDocs = new ArrayList<>();
        int collected = 0;
        if (exportObserver != null) {
            // Sends an initial 0-of-n event before any document is fetched.
            exportObserver.next(ExporterEvent.COLLECT, collected, exportDesc.getIdentifiers().size());
        }
        // Parent documents are read as entity envelopes, child documents as entity document
        // envelopes.
        for (DocumentIdentifier docIdentifier : exportDesc.getIdentifiers()) {
            // select between child and parent
            DocumentEnvelope docEnvelope = docIdentifier.isParentDocument() ?
                client.getEntityEnvelope(docIdentifier.getType(), docIdentifier.getId()) :
                client.getEntityDocumentEnvelope(docIdentifier);
            // An empty list of identifiers skips this loop and yields a package with no documents
            // and no parent.
            JsonNode docContent = om.readTree(docEnvelope.getBody());
            // The interceptor edits the object node in place, so the attachment ids below are read
            // from the intercepted content.
            if (docContent.isObject()) {
                ContentInterceptor contentInterceptor = new ContentInterceptor(def);
                contentInterceptor.interceptExport(docEnvelope.getHeader(), (ObjectNode) docContent);
            }
            // retrieve attachments
            // TODO: Add guard against looped documents
            Collection<String> attachmentIds = DocumentTraverseUtil.getAttachmentsIdsByDefinitions(def.getAttachmentDefinitions().get(docIdentifier.getDefinitionType()), docContent);
            Map<String, AttachmentInfo> attInfos = client.getAttachmentInfos(attachmentIds);


            // Parent documents are keyed by their entity id and child documents by their own
            // document id.
            exportDocs.add(new ExportDocument(
                docIdentifier.isParentDocument() ?  docIdentifier.getId()  : docIdentifier.getDocId(),
                def.getDocumentDefinitions().get(docIdentifier.getDefinitionType()),
                docEnvelope.getHeader(),
                    docContent,
                attInfos));
            // Progress is reported every tenth document; for 25 documents events go out at 0, 10,
            // 20 and finally 25 of 25.
            if ((++collected % 10) == 0 && exportObserver != null) {
                exportObserver.next(ExporterEvent.COLLECT, collected, exportDesc.getIdentifiers().size());
            }
        }
        // The closing event always reports the full count, even when it is not a multiple of ten.
        if (exportObserver != null) {
            exportObserver.next(ExporterEvent.COLLECT, exportDesc.getIdentifiers().size(), exportDesc.getIdentifiers().size());
        }

        ExportDocument parentTarget = null;
        // The parent is fetched only when the first identifier was a child; its attachments are
        // gathered only when the parent itself is to be exported.
        if (parentIdentifier != null && hasParentTarget) {
            DocumentEnvelope docEnvelope = client.getEntityEnvelope(parentIdentifier.getType(), parentIdentifier.getId());
            Map<String, AttachmentInfo> attInfos = new HashMap<>();
            if (exportDesc.isWithParent()) {
                JsonNode docContent = om.readTree(docEnvelope.getBody());
                Collection<String> attachmentIds = DocumentTraverseUtil.getAttachmentsIdsByDefinitions(def.getAttachmentDefinitions().get(parentIdentifier.getDefinitionType()), docContent);
                attInfos = client.getAttachmentInfos(attachmentIds);
            }

            // The body is parsed again here because the parsed tree above exists only inside the
            // withParent branch; the parent content is not passed through the interceptor.
            parentTarget = new ExportDocument(
                parentIdentifier.getId(),
                def.getDocumentDefinitions().get(parentIdentifier.getDefinitionType()),
                docEnvelope.getHeader(),
                om.readTree(docEnvelope.getBody()),
                attInfos);
        }

        // Insert documents into a export package
        ExportPackage exportPkg = new ExportPackage(exportDesc.getType(), parentIdentifier, parentTarget, exportDesc.isWithParent(), exportDocs, exportDesc.getTotalAmount());
        logger.info("Created export package " + exportPkg.getId() + " with " + exportPkg.getDocuments().size() + " documents " + (exportPkg.getWithParent() ? " plus parent" : ""));
        // Stored by package id; the same id is later expected in the token.
        packages.put(exportPkg.getId(), exportPkg);

        return exportPkg.getToken();
    }

    /**
     * Alternative export, which saves the result to the filesystem
     */
    public ExportFilesystemResult exportToFilesystem(String wsSessionId, IuclidClient client, ExportToken token) throws Exception {
        // Returns null for unknown ids and for packages already removed by cleanup.
        ExportPackage exportPkg = get(token.getId());
        if (exportPkg == null) {
            throw new IuclidException(IuclidError.IE_5000_EXPORT, new String[]{"Export package with token id <" + token.getId() + "> is unknown"});
        }

        // Both the target root and the help text come from system properties, so a missing
        // export.dir stops the export before anything is written.
        String exportDir = System.getProperty("export.dir");
        if (StringUtils.isEmpty(exportDir)) {
            // configuration error
            throw new IuclidException(IuclidError.IE_5000_EXPORT, new String[]{"export directory <export.dir> is empty"});
        }
        // Exports are grouped under a subdirectory named after the parent's definition type.
        Path baseExportPath = Paths.get(exportDir).resolve(exportPkg.getParentIdentifier().getDefinitionType());
        // Takes the first three characters of the parent type's string form; a shorter string
        // would throw StringIndexOutOfBoundsException.
        String baseFilename = exportPkg.getParentIdentifier().getType().toString().substring(0,3) + "_" + exportPkg.getParentIdentifier().getId();

        // A timestamp to the second plus the export type keeps repeated exports of the same parent
        // in separate directories.
        String dirName = baseFilename + "_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(Date.from(Instant.now())) + "_" + token.getType();
        Path exportPath = baseExportPath.resolve(dirName);
        if (!Files.exists(exportPath)) {
            try {
                logger.info("Creating export directory <export.dir> for entity <" + exportPkg.getParentIdentifier().getType().toString() + ">: " + exportPath);
                Files.createDirectories(exportPath);
            } catch (IOException iex) {
                // configuration error
                throw new IuclidException(IuclidError.IE_5000_EXPORT, iex, new String[]{"Export directory <export.dir> for entity <" + exportPkg.getParentIdentifier().getType().toString() + "> could not be created: " + iex.getMessage()});
            }
        }

        ExporterWSObserver exportObserver = null;
        if (wsSessionId != null && wsSessionMgr.containsSession(wsSessionId)) {
            exportObserver = new ExporterWSObserver(wsSessionMgr.getSession(wsSessionId));
        }

        try {
            // export attachments

            Path attPath = exportPath.resolve("attachments");
            // Attachments are downloaded before any document is generated, so the relative
            // attachment names are already set when the exporters run.
            exportAttachments(client, exportObserver, exportPkg, exportPath, attPath);

            IuclidDefinition def = defMgr.getCache().get(client.getVersion());

            // export files to the filesystem
            // if a filter was applied, add information to the filename
            String filterStr = exportPkg.getDocuments().size() != exportPkg.getTotalAmount() ? exportPkg.getDocuments().size() + "of" + exportPkg.getTotalAmount() : String.valueOf(exportPkg.getDocuments().size());
            // For CSV the attachments stay in the attachments subdirectory beside the .ief files
            // instead of being zipped.
            if (ImportExportType.CSV.equals(token.getType())) {
                Exporter exporter = new Exporter(client, def);
                String result = exporter.generate(exportObserver, exportPkg.getDocuments(), exportPkg.getParent());

                // The filename notes any filter: 8 of 20 documents gives a suffix of 8of20, all 20
                // give just 20, and a parent in the package adds documents_ before it.
                String filename = baseFilename + "_" + (exportPkg.getParent() != null ? "documents_" : "") + (filterStr) + ".ief";
                Files.writeString(exportPath.resolve(filename), result);
                // Parent document
                if (exportPkg.getWithParent()) {
                    // The parent is written as a separate file named with the base filename only.
                    String parentResult = exporter.generate(exportObserver, Collections.singletonList(exportPkg.getParent()));
                    String parentFilename = baseFilename +  ".ief";
                    Files.writeString(exportPath.resolve(parentFilename), parentResult);
                }
            } else {
                ExportDownloadResult zipResult = null;
                // The structural exporter deletes the attachments subdirectory after zipping it,
                // so only the zip remains in the export directory.
                zipResult = exportStructuralToZip(client, def, exportPkg, exportObserver, attPath);

                String zipFilename = baseFilename + "_" + (exportPkg.getParent() != null ? "documents_" : "") + (filterStr) + "_" + token.getType().toString() + ".ief.zip";
                Path zipExportPath = exportPath.resolve(zipFilename);
                // The temporary zip is moved rather than copied, so no temp file is left behind.
                Files.move(zipResult.getZipFile(), zipExportPath);
            }

            ExportFilesystemResult res = new ExportFilesystemResult();
            res.setId(token.getId());
            // Reports the directory relative to the definition-type folder, that is, only the
            // timestamped directory name.
            res.setFilename(baseExportPath.relativize(exportPath).toString());
            res.setHelpText(String.format(System.getProperty("export.help"), exportPkg.getParentIdentifier().getDefinitionType()));
            return res;
        } catch (Exception ex) {
            // in case of error, clean up the created artifacts immediately
            FileUtils.deleteQuietly(exportPath.toFile());
            // Removes the whole export directory, including downloaded attachments, before
            // rethrowing, so a failed export leaves no partial directory.
            throw ex;
        }

    }

    /**
     * Exports the previous collected entities to a zipped download file
     */
    public ExportDownloadResult exportToDownload(String wsSessionId, IuclidClient client, ExportToken token) throws Exception {

        ExportPackage exportPkg = get(token.getId());
        if (exportPkg == null) {
            throw new IuclidException(IuclidError.IE_5000_EXPORT, new String[]{"Export package with token id <" + token.getId() + "> is unknown"});
        }

        IuclidDefinition def = defMgr.getCache().get(client.getVersion());

        ExporterWSObserver exportObserver = null;
        if (wsSessionId != null && wsSessionMgr.containsSession(wsSessionId)) {
            exportObserver = new ExporterWSObserver(wsSessionMgr.getSession(wsSessionId));
        }

        // Returned unchanged and empty if the token type is neither CSV, XML nor JSON.
        ExportDownloadResult downloadResult = new ExportDownloadResult();

        // export attachments
        Path exportAttPath = Files.createTempDirectory("iipExportAtts");
        Path attPath = null;
        // Attachments go into an attachments subfolder of a fresh temporary directory, so the
        // relative names set on them become attachments/name.
        try {
            attPath = exportAttPath.resolve("attachments");
            exportAttachments(client, exportObserver, exportPkg, exportAttPath, attPath);

            // The type is taken from the token, not from the stored package.
            if (ImportExportType.CSV.equals(token.getType())) {
               downloadResult = exportCsvToZip(client, def, exportPkg, exportObserver, attPath);
            } else if (ImportExportType.XML.equals(token.getType()) || ImportExportType.JSON.equals(token.getType())) {
                downloadResult = exportStructuralToZip(client, def, exportPkg, exportObserver, attPath);
            }

            // The zip file lives in the default temp location, outside the temporary attachment
            // directory, so it survives the finally block; the caller must remove it.
            return downloadResult;
        } finally {
            // remove all files in the temporary directory, on success and on error
            FileUtils.deleteQuietly(exportAttPath.toFile());
        }
    }

    /**
     * Produces plain CSV text and wraps it in a zip only when attachments exist or the parent is
     * exported; in both cases the attachment directory is deleted afterwards.
     */
    private ExportDownloadResult exportCsvToZip(IuclidClient client, IuclidDefinition def, ExportPackage exportPkg, ExporterWSObserver exportObserver, Path attachmentDir) throws IOException {
        try {
            ExportDownloadResult downloadResult = new ExportDownloadResult();
            Exporter exporter = new Exporter(client, def);

            List<Path> attPaths = new ArrayList<>();
            // Files.list is not recursive, which is enough because attachment names are reduced to
            // plain file names when stored.
            if (attachmentDir != null) {
                try (Stream<Path> attPathStream = Files.list(attachmentDir)){
                    attPaths = attPathStream.toList();
                }
            }

            String result = exporter.generate(exportObserver, exportPkg.getDocuments(), exportPkg.getParent());
            // The text is always set, so a caller can fall back to it when hasZipFile is false.
            downloadResult.setResult(result); // in case there is no zip
            if ((attPaths.size() != 0) || (exportPkg.getWithParent())) {
                String parentResult = null;
                if (exportPkg.getWithParent()) {
                    parentResult = exporter.generate(exportObserver, Collections.singletonList(exportPkg.getParent()));
                }

                Path tempZipFile = null;
                try {
                    tempZipFile = Files.createTempFile("iipExport",  "zip");
                    // Unlike the filesystem export, no filter suffix is added; the entry names
                    // carry only the document count and the type.
                    String baseFilename = exportPkg.getParentIdentifier().getType().toString().substring(0,3) + "_" + exportPkg.getParentIdentifier().getId();
                    // For a base of ABC_7 with 5 documents this gives ABC_7documents_5_<type>.ief,
                    // with no separator before documents_.
                    String filename = baseFilename +
                        "documents_" + exportPkg.getDocuments().size() + "_"
                        + exportPkg.getToken().getType() + ".ief";
                    String parentFilename = baseFilename + "_" + exportPkg.getToken().getType() + ".ief";

                    // collect the files from the filesystem temporary directory
                    try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tempZipFile))) {
                        // Export structured entity files
                        writeZipEntry(filename, out, result.getBytes(StandardCharsets.UTF_8));
                        if (parentResult != null) {
                            writeZipEntry(parentFilename, out, parentResult.getBytes(StandardCharsets.UTF_8));
                        }
                        for (Path attFilePath : attPaths) {
                            // Relativizing against the attachment directory's parent yields
                            // entries such as attachments/report.pdf, which match the names set on
                            // the attachment infos.
                            String attRelPath = attachmentDir.getParent().relativize(attFilePath).toString();
                            writeZipEntry(attRelPath, out, Files.readAllBytes(attFilePath));
                        }
                    }
                    // Ownership of the temporary zip passes to the caller.
                    downloadResult.setZipFile(tempZipFile);
                } catch (Exception ex) {
                    // remove created zip file
                    try {
                        // If createTempFile itself failed, tempZipFile is null; the exception from
                        // this delete is swallowed so the original error is rethrown.
                        Files.deleteIfExists(tempZipFile);
                    } catch (Exception innerEx) {
                        // delete cleanly leaving the original exception intact
                    }

                    throw ex;
                }
            }

            return downloadResult;
        } finally {
            // clean the temporary attachment directory
            if (attachmentDir != null) {
                // Runs on success and on failure, so attachments are never left in the temporary
                // folder once zipped or abandoned.
                FileUtils.deleteDirectory(attachmentDir.toFile());
            }

        }
    }

    /**
     * Produces a zip file with the structured export content.
     * In case of an error, the zip file is removed.
     */
    private ExportDownloadResult exportStructuralToZip(IuclidClient client, IuclidDefinition def, ExportPackage exportPkg, ExporterWSObserver exportObserver, Path attachmentDir) throws IOException, XmlSchemaSerializer.XmlSchemaSerializerException, SAXException {
        // Generates one document string per header, then zips the shared type schema, one import
        // schema per distinct definition, the documents and the attachments.
        try {
            Map<DocumentHeader, String> result = null;
            ImportExportType exportType = exportPkg.getToken().getType();
            if (exportType == ImportExportType.XML) {
                XmlExporter exporter = new XmlExporter(client, def);
                // The parent is passed as context when generating the child documents.
                result = exporter.generate(exportObserver, exportPkg.getDocuments(), exportPkg.getParent());
                if (exportPkg.getWithParent()) {
                    // Parent results are merged into the same map; a header equal to an existing
                    // key would replace that entry.
                    result.putAll(exporter.generate(exportObserver, Collections.singletonList(exportPkg.getParent())));
                }
            } else if (exportType == ImportExportType.JSON) {
                JsonExporter exporter = new JsonExporter(client, def);
                result = exporter.generate(exportObserver, exportPkg.getDocuments(), exportPkg.getParent());
                if (exportPkg.getWithParent()) {
                    result.putAll(exporter.generate(exportObserver, Collections.singletonList(exportPkg.getParent())));
                }
            }

            // Distinct definitions, so each import schema is written once even when many documents
            // share it.
            Set<String> exportDefinitions = result.keySet().stream().map(k -> k.getDefinition()).collect(Collectors.toSet());
            IuclidDefinitionSchema schemaDef = def.getSchema();

            List<Path> attPaths = new ArrayList<>();
            if (attachmentDir != null) {
                try (Stream<Path> attPathStream = Files.list(attachmentDir)){
                    attPaths = attPathStream.toList();
                }
            }

            Path tempZipFile = null;
            try {
                tempZipFile = Files.createTempFile("iipExport",  "zip");
                // collect the files from the filesystem temporary directory
                try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tempZipFile))) {
                    // Export schema files
                    writeZipEntry("xsd/iip.types.xsd", out, schemaDef.getImportSchemaTypes().getBytes(StandardCharsets.UTF_8));
                    // Schema entries are named xsd/<definition>.<version>.import.xsd, for example
                    // xsd/X.1.import.xsd for definition X and version 1.
                    for (String exportDefinition : exportDefinitions) {

                        // the naming directly corresponds to the export
                        String exportSchemaFileName = "xsd/" + exportDefinition + "." + def.getVersion() + ".import" + ".xsd";
                        writeZipEntry(exportSchemaFileName, out, schemaDef.getImportSchema().get(exportDefinition).getBytes(StandardCharsets.UTF_8));

                    }

                    // Each document becomes <definition>_<id>_<type>.ief; two headers that give
                    // the same name make ZipOutputStream throw a duplicate entry error.
                    for (DocumentHeader exportDocHeader : result.keySet()) {
                        String filename = exportDocHeader.getDefinition() + "_" + exportDocHeader.getId() + "_" + exportType + ".ief";
                        writeZipEntry(filename, out, result.get(exportDocHeader).getBytes(StandardCharsets.UTF_8));
                    }

                    // Export attachments
                    for (Path attPath : attPaths) {
                        // Yields attachments/name entries, matching the relative names the
                        // generated documents were built with.
                        String attRelPath = attachmentDir.getParent().relativize(attPath).toString();
                        writeZipEntry(attRelPath, out, Files.readAllBytes(attPath));
                    }
                }

                ExportDownloadResult downloadResult = new ExportDownloadResult();
                downloadResult.setZipFile(tempZipFile);
                return downloadResult;
            } catch (Exception ex) {
                // remove created export file
                try {
                    // A null tempZipFile from a failed createTempFile makes this delete throw,
                    // which is ignored so the original exception survives.
                    Files.deleteIfExists(tempZipFile);
                } catch (Exception innerEx) {
                    // delete cleanly leaving the original exception intact
                }

                throw ex;
            }
        } finally {
            // remove the temporary files from the attachment export
            if (attachmentDir != null) {
                // Deletes only the attachments subfolder; a caller's temporary parent directory is
                // left to that caller.
                FileUtils.deleteDirectory(attachmentDir.toFile());
            }

        }
    }

    /**
     * Downloads every attachment of the package's documents, plus the parent's when it is
     * exported, into attPath and renames each info to its path relative to exportPath.
     */
    private void exportAttachments(IuclidClient client, ExporterObserver exportObserver, ExportPackage exportPkg, Path exportPath, Path attPath) throws IOException, IuclidClientException {
        // Created even when there are no attachments, so later Files.list calls on it succeed.
        Files.createDirectories(attPath);
        List<AttachmentInfo> attInfos = exportPkg.getDocuments().stream().flatMap(doc -> doc.getAttachments().values().stream()).collect(Collectors.toList());
        if (exportPkg.getWithParent()) {
            attInfos.addAll(exportPkg.getParent().getAttachments().values());
        }

        int attExported = 0;
        if (exportObserver != null) {
            exportObserver.next(ExporterEvent.ATTACHMENT, attExported, attInfos.size());
        }
        for (AttachmentInfo attInfo : attInfos) {
            // Drops any directory part of the stored name, so a/b/report.pdf is saved as
            // report.pdf.
            String attName = FilenameUtils.getName(attInfo.getName());
            Path attFilePath = resolveAttachmentPath(attPath, attName);
            int nameCounter = 1;
            // Name clashes get a counter before the extension: report.pdf, then report_1.pdf, then
            // report_2.pdf; a name without extension becomes data_1.
            while (Files.exists(attFilePath)) {
                String baseName = FilenameUtils.getBaseName(attName);
                String fileExt = FilenameUtils.getExtension(attName);
                attFilePath = resolveAttachmentPath(attPath, baseName + "_" + (nameCounter++) + (StringUtils.isEmpty(fileExt) ? "" : "." + fileExt));
            }
            // Update the name with the new relative path
            attInfo.setName(exportPath.relativize(attFilePath).toString());

            Response attResponse = client.getAttachment(attInfo.getId());
            try (OutputStream os = Files.newOutputStream(attFilePath.toFile().toPath())){
                // Streams the response body straight to disk instead of loading it into memory;
                // the response is closed even if the copy fails.
                IOUtils.copy(attResponse.body().byteStream(), os);
            } finally {
                if (attResponse != null) {
                    attResponse.close();
                }
            }

            // Marked exportable only after its file was written.
            attInfo.setExportable(true);

            // Same every-tenth progress pattern as document collection, followed by a final
            // total-of-total event.
            if ((++attExported % 10) == 0 && exportObserver != null) {
                exportObserver.next(ExporterEvent.ATTACHMENT, attExported, attInfos.size());
            }
        }
        if (exportObserver != null) {
            exportObserver.next(ExporterEvent.ATTACHMENT, attInfos.size(), attInfos.size());
        }
    }


    /**
     * Keeps attachment files inside the attachment folder, whatever name the server reports.
     */
    private Path resolveAttachmentPath(Path attPath, String name) throws IOException {
        Path base = attPath.toAbsolutePath().normalize();
        Path resolved = base.resolve(name).normalize();
        // A name like ../x resolves outside the base and . resolves to the base itself; both are
        // rejected with an IOException.
        if (!resolved.startsWith(base) || resolved.equals(base)) {
            throw new IOException("Invalid attachment name: " + name);
        }
        return resolved;
    }

    /**
     * Returns null for ids never created or already removed by cleanup.
     */
    public ExportPackage get(String id) {
        return packages.get(id);
    }


    /**
     * Writes the whole byte array as one entry; entries appear in the zip in call order.
     */
    private void writeZipEntry(String filename, ZipOutputStream out, byte[] data) throws IOException {
        ZipEntry e = new ZipEntry(filename);
        out.putNextEntry(e);
        out.write(data, 0, data.length);
        out.closeEntry();
    }


    /**
     * Removes all old export packages
     */
    public void cleanup() {
        OffsetDateTime now = OffsetDateTime.now();
        // toMinutes truncates, so a package aged 60 minutes 59 seconds is kept and one aged 61
        // minutes is removed.
        packages.entrySet().removeIf(e -> Duration.between(e.getValue().getCreated(), now).toMinutes() > CLEANUP_THRESHHOLD_MINUTES);
    }

}
