/*
 * Exposes REST endpoints under "iuclid" that pass entity, document, search, attachment and export
 * requests to the session's client from getClient(), and keeps a definition cache keyed by server
 * version. getAbout links the HTTP session to a WebSocket session, restores or builds the
 * definition cache for the version the server reports while reporting progress through a
 * CacheWSObserver, and then installs a ContentInterceptor on the client. Reads, searches and
 * working-context lookups later fetch that same cache by the client's version, so getAbout is the
 * call that prepares it. Create and update endpoints answer with a fresh read through getEntity or
 * getEntityDocument, so the response carries resolved extensions rather than the submitted body.
 * Export is a two-step flow: createExport returns an ExportToken, which exportToFilesystem or
 * exportToDownload then consumes, each gated by settings read from system properties.
 */
package eu.gartario.esub.iuclid.rs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import eu.gartario.esub.iuclid.client.dto.AboutInfo;
import eu.gartario.esub.iuclid.client.dto.AttachmentInfo;
import eu.gartario.esub.iuclid.client.dto.DeleteDescription;
import eu.gartario.esub.iuclid.client.dto.EntityDocumentHeader;
import eu.gartario.esub.iuclid.client.dto.EntityDocumentListResponse;
import eu.gartario.esub.iuclid.client.dto.EntityHeader;
import eu.gartario.esub.iuclid.client.dto.HealthInfo;
import eu.gartario.esub.iuclid.client.dto.IuclidSettings;
import eu.gartario.esub.iuclid.client.dto.NameInfo;
import eu.gartario.esub.iuclid.client.dto.ViewDefinition;
import eu.gartario.esub.iuclid.client.dto.WorkingContext;
import eu.gartario.esub.iuclid.client.dto.WorkingContextAdmin;
import eu.gartario.esub.iuclid.client.entities.DocumentHeader;
import eu.gartario.esub.iuclid.client.entities.DocumentSource;
import eu.gartario.esub.iuclid.client.entities.IuclidEntityType;
import eu.gartario.esub.iuclid.client.entities.TocNode;
import eu.gartario.esub.iuclid.client.entities.WorkingContextDefinition;
import eu.gartario.esub.iuclid.definition.CacheWSObserver;
import eu.gartario.esub.iuclid.definition.intercept.ContentInterceptor;
import eu.gartario.esub.iuclid.exceptions.IEFException;
import eu.gartario.esub.iuclid.exceptions.IEFMultiException;
import eu.gartario.esub.iuclid.exceptions.IuclidError;
import eu.gartario.esub.iuclid.exceptions.IuclidException;
import eu.gartario.esub.iuclid.ext.DocumentExtensionResolver;
import eu.gartario.esub.iuclid.job.ExportController;
import eu.gartario.esub.iuclid.job.ExportDescription;
import eu.gartario.esub.iuclid.job.ExportDownloadResult;
import eu.gartario.esub.iuclid.job.ExportFilesystemResult;
import eu.gartario.esub.iuclid.job.ExportToken;
import eu.gartario.esub.iuclid.rs.dto.Environment;
import eu.gartario.esub.iuclid.rs.dto.SearchDescriptor;
import eu.gartario.esub.iuclid.rs.dto.SearchResult;
import eu.gartario.esub.iuclid.util.IuclidDefinitionManager;
import eu.gartario.esub.iuclid.util.IuclidSearchClient;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import jakarta.transaction.Transactional;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

@Path("iuclid")
@Singleton
public class IuclidResource extends BaseResource {

    /**
     * Holds the export state that links createExport to the two export endpoints through the
     * ExportToken.
     */
    @Inject
    private ExportController exportCtrl;

    /**
     * Supplies the definition, view and working-context caches, each looked up by client version.
     */
    @Inject
    private IuclidDefinitionManager defMgr;

    /**
     * Maps WebSocket session ids to HTTP sessions; getAbout fills this mapping and
     * createCacheObserver reads it.
     */
    @Inject
    private WSSessionManager wsSessionMgr;

    /**
     * Only turns the first envelope element into a DocumentHeader in the two update endpoints.
     */
    private final ObjectMapper om = new ObjectMapper();

    @POST()
    @Path("settings/test")
    @Produces("application/json")
    @Transactional
    public IuclidSettings testSettings(IuclidSettings settings) throws Exception {
        // The connection is tested before anything is stored, so if testConnection throws, the
        // session keeps its previous settings.
        getClient().testConnection(settings);
        setSessionAttribute("IuclidSettings", settings);
        return settings;
    }

    @GET
    @Path("about")
    @Produces("application/json")
    public AboutInfo getAbout(@QueryParam("wsSessionId") String wsSessionId) throws Exception {
        // Linking comes first so that createCacheObserver can find the WebSocket session for this
        // request later in the method.
        wsSessionMgr.linkHttpToWSSession(wsSessionId, getSessionId());
        AboutInfo about = getClient(true).getAbout();
        var defCache = defMgr.getCache();

        // A restore already running for this version is polled once per second until it ends, and
        // only then is restoreCache called, so two restores for one version are not started from
        // here.
        if(!defCache.isFullyImported(about.getVersion())){
            // between session restart and cache is completely imported, wait for restore!
            while(defCache.isRestoring(about.getVersion())) Thread.sleep(1000);
            defCache.restoreCache(about.getVersion());
        }

        // Checked again because the restore may have completed the import; only a version still
        // incomplete gets an observer and an import.
        if(!defCache.isFullyImported(about.getVersion())){
            // Built before the import starts, so a missing WebSocket session fails the request
            // without starting any caching.
            final var obs = createCacheObserver(wsSessionId);
            try {
                // When another request is already adding this version, this one registers to hear
                // progress and polls every second until that add ends, instead of starting a
                // second import.
                if(defCache.isAdding(about.getVersion())){
                    defCache.registerObserver(about.getVersion(), obs, true);
                    while(defCache.isAdding(about.getVersion())) Thread.sleep(1000);
                } else {
                    // Otherwise this request registers its observer and runs the add itself with
                    // the current client and about info.
                    defCache.registerObserver(about.getVersion(), obs);
                    defCache.add(about, getClient());
                }
            } finally {
                // The finally block removes the observer on every exit, including a failed add or
                // an interrupted sleep, so finished requests stay out of the observer list.
                defCache.unregisterObserver(about.getVersion(), obs.getId());
            }
        }
        // The interceptor is set only when the cache holds this version; if caching failed or was
        // stopped, no new interceptor is installed.
        if(defCache.contains(about.getVersion())){
            getClient().setInterceptor(new ContentInterceptor(defCache.get(about.getVersion())));
        }
        return about;
    }

    private CacheWSObserver createCacheObserver(String wsSessionId){
        // Looks up the session that getAbout linked earlier through linkHttpToWSSession.
        final var wsSession = wsSessionMgr.getSession(wsSessionId);
        // An unknown id stops the call with IllegalArgumentException, so an import never runs
        // without a WebSocket to report to.
        if(wsSession == null) throw new IllegalArgumentException("Cannot find connected WebSocket for session " + wsSessionId);
        return new CacheWSObserver(wsSession);
    }

    @DELETE
    @Path("definition/{version}")
    @Produces("application/json")
    @Transactional
    public void stopDefinitionCaching(@PathParam("version") String version) throws Exception {
        // Passes the version from the path straight to the cache's stop call.
        defMgr.getCache().stop(version);
    }

    @GET
    @Path("health")
    @Produces("application/json")
    public HealthInfo getHealth() throws Exception {
        HealthInfo health = new HealthInfo();
        AboutInfo aboutInfo = getClient().getAbout();
        // Healthy only when the reported version is neither null nor empty; an exception from
        // getAbout propagates instead of giving an unhealthy result.
        health.setHealthy(StringUtils.isNotEmpty(aboutInfo.getVersion()));
        return health;
    }

    @GET
    @Path("uuid/{id}")
    @Produces("application/json")
    public DocumentHeader getByUuid(@PathParam("id") String uuid) throws Exception {
        return getClient().getHeaderByUuid(uuid);
    }

    @GET
    @Path("entity/{entityType}")
    @Produces("application/json")
    public EntityDocumentListResponse getEntityByType(@PathParam("entityType") IuclidEntityType entityType) throws Exception {
        // Sorted by lower-cased name, so letter case does not affect order, e.g. "beta" and
        // "Alpha" come back as Alpha, beta.
        return EntityDocumentListResponse.builder()
                .headers(getClient().web().getEntitiesByNameIdentifiers(entityType).stream()
                        .sorted(Comparator.comparing(e -> e.getName().toLowerCase()))
                        .collect(Collectors.toList())
                )
                .build();
    }

    @GET
    @Path("entity/{entityType}/{id}")
    @Produces("application/json")
    public String getEntity(@PathParam("entityType") IuclidEntityType entityType, @PathParam("id") String id) throws Exception {
        // The raw envelope node is changed in place by the resolver and then serialized, so the
        // string returned already contains the resolved extensions.
        JsonNode entityNode = getClient().getEntityEnvelope(entityType, id).getRaw();
        // The resolver uses the definition cache for the client's version, the one getAbout
        // prepared.
        DocumentExtensionResolver resolver = new DocumentExtensionResolver(getClient(), defMgr.getCache().get(getClient().getVersion()));
        resolver.resolveEnvelopeExtension(entityNode);
        return entityNode.toString();
    }

    @GET
    @Path("entity/{entityType}/{id}/document")
    @Produces("application/json")
    public EntityDocumentListResponse getEntityDocuments(@PathParam("entityType") IuclidEntityType entityType, @PathParam("id") String id) throws Exception {
        // Combines four lists into one response: documents sorted case-insensitively by type
        // detail, views sorted by title with case counted, the entity's working contexts, and
        // custom working-context definitions whose applicableFor equals the entity type's string.
        return EntityDocumentListResponse.builder()
                .headers(getClient().web().getEntityDocumentsByNameIdentifiers(entityType, id).stream()
                            .sorted(Comparator.comparing(d -> d.getTypeDetail().toLowerCase()))
                            .toList()
                )
                .views(defMgr.getViewCache().getViewDefinitions(getClient().getVersion()).stream()
                            .sorted(Comparator.comparing(ViewDefinition::getTitle))
                            .toList())
                .workingContexts(getWorkingContexts(entityType, id))
                .customWorkingContexts(defMgr.getWorkingContextCache().getWorkingCtxDefinitions(getClientVersion()).stream()
                            .filter(wca -> wca.getDefinition().getApplicableFor().equals(entityType.toString()))
                            .map(WorkingContextAdmin::getContext)
                            .toList()
                )
                .build();
    }

    @GET
    @Path("entity/{entityType}/{id}/name")
    @Produces("application/json")
    public NameInfo getEntityName(@PathParam("entityType") IuclidEntityType entityType,@PathParam("id") String id) throws Exception {
        // Passes the entity type as its string form, unlike the envelope calls, which take the
        // enum.
        return getClient().web().getEntityName(entityType.toString(), id);
    }

    @GET
    @Path("entity/{entityType}/{id}/document/{docType}/{docId}")
    @Produces("application/json")
    public String getEntityDocument(@PathParam("entityType") IuclidEntityType entityType, @PathParam("id") String id, @PathParam("docType") String docType, @PathParam("docId") String docId) throws Exception {
        // Same read-and-resolve sequence as getEntity, applied to a single document envelope.
        JsonNode docNode = getClient().getEntityDocumentEnvelope(entityType, id, docType, docId).getRaw();
        DocumentExtensionResolver resolver = new DocumentExtensionResolver(getClient(), defMgr.getCache().get(getClient().getVersion()));
        resolver.resolveEnvelopeExtension(docNode);
        return docNode.toString();
    }

    @GET
    @Path("entity/{entityType}/{id}/document/{docType}/{docId}/name")
    @Produces("application/json")
    public NameInfo getEntityDocumentName(@PathParam("entityType") IuclidEntityType entityType, @PathParam("id") String id, @PathParam("docType") String docType, @PathParam("docId") String docId) throws Exception {
        return getClient().web().getEntityDocumentName(entityType.toString(), id, docType, docId);
    }

    @PUT
    @Path("entity/{entityType}/{id}")
    @Produces("application/json")
    @Transactional
    public String updateEntity(@PathParam("entityType") IuclidEntityType entityType, @PathParam("id") String id, @QueryParam("force") boolean force, List<JsonNode> envelope) throws Exception {
        // The body must be a two-element array of header and document; null, one element or three
        // elements all end in IllegalArgumentException before anything is sent.
        if(envelope!=null && envelope.size() == 2){
            // The force flag from the query goes through unchanged, and the answer is re-read so
            // that it shows the stored state.
            getClient().updateEntity(entityType, id, om.treeToValue(envelope.get(0), DocumentHeader.class), envelope.get(1), force);
            return getEntity(entityType, id);
        } else throw new IllegalArgumentException("Envelope structure is expected to contain header and document part");
    }

    @PUT
    @Path("entity/{entityType}/{id}/document/{docType}/{docId}")
    @Produces("application/json")
    @Transactional
    public String updateEntityDocument(@PathParam("entityType") IuclidEntityType entityType, @PathParam("id") String id , @PathParam("docType") String docType, @PathParam("docId") String docId, @QueryParam("force") boolean force, List<JsonNode> envelope) throws Exception {
        if(envelope!=null && envelope.size() == 2) {
            // Same two-part envelope rule as updateEntity, applied to a single document.
            getClient().updateEntityDocument(entityType, id, docType, docId, om.treeToValue(envelope.get(0), DocumentHeader.class), envelope.get(1), force);
            return getEntityDocument(entityType, id, docType, docId);
        } else throw new IllegalArgumentException("Envelope structure is expected to contain header and document part");
    }

    @POST
    @Path("entity/{entityType}")
    @Produces("application/json")
    @Transactional
    public String createEntity(@PathParam("entityType") IuclidEntityType entityType, EntityHeader header) throws Exception {
        // Builds the initial content with the name placed where each entity type expects it, e.g.
        // SUBSTANCE gives {"ChemicalName": name} while LITERATURE gives {"GeneralInfo": {"Name":
        // name}}; any type not listed gets an empty object, and the name is still passed
        // separately to createEntity.
        ObjectNode entity = JsonNodeFactory.instance.objectNode();
        if(entityType == IuclidEntityType.SUBSTANCE){
            entity.put("ChemicalName", header.getName());
        } else if(entityType == IuclidEntityType.MIXTURE){
            entity.put("MixtureName", header.getName());
        } else if(entityType == IuclidEntityType.TEMPLATE){
            entity.put("TemplateName", header.getName());
        } else if(entityType == IuclidEntityType.REFERENCE_SUBSTANCE){
            entity.put("ReferenceSubstanceName", header.getName());
        } else if(entityType == IuclidEntityType.LITERATURE){
            ObjectNode generalInfo = JsonNodeFactory.instance.objectNode();
            generalInfo.put("Name", header.getName());
            entity.set("GeneralInfo", generalInfo);
        } else if(entityType == IuclidEntityType.TEST_MATERIAL_INFORMATION){
            entity.put("Name", header.getName());
        } else if(entityType == IuclidEntityType.LEGAL_ENTITY){
            ObjectNode generalInfo = JsonNodeFactory.instance.objectNode();
            generalInfo.put("LegalEntityName", header.getName());
            entity.set("GeneralInfo", generalInfo);
        } else if(entityType == IuclidEntityType.SITE){
            ObjectNode generalInfo = JsonNodeFactory.instance.objectNode();
            generalInfo.put("SiteName", header.getName());
            entity.set("GeneralInfo", generalInfo);
        }
        DocumentSource saved = getClient().createEntity(entityType, header.getName(), entity);
        // Re-reads with the id the server assigned, so the caller gets the resolved envelope
        // rather than the sparse seed object.
        return getEntity(entityType, saved.getId());
    }

    @POST
    @Path("entity/{entityType}/{id}/document")
    @Produces("application/json")
    @Transactional
    public String createEntityDocument(@PathParam("entityType") IuclidEntityType entityType, @PathParam("id") String id, EntityDocumentHeader header) throws Exception {
        // New documents start with empty content; only the type identifier and name come from the
        // header.
        DocumentSource saved = getClient().createEntityDocument(entityType, id, header.getTypeIdentifier(), header.getName(), JsonNodeFactory.instance.objectNode());
        // Re-read using the header's type identifier together with the newly assigned document id.
        return getEntityDocument(entityType, id, header.getTypeIdentifier(), saved.getId());
    }

    @DELETE
    @Path("entity/{entityType}/{id}/document/{docType}/{docId}")
    @Produces("application/json")
    @Transactional
    public void deleteEntityDocument(@PathParam("entityType") IuclidEntityType entityType, @PathParam("id") String id , @PathParam("docType") String docType, @PathParam("docId") String docId) throws Exception {
        getClient().deleteEntityDocument(entityType, id, docType, docId);
    }

    @POST
    @Path("search")
    @Produces("application/json")
    @Transactional
    public SearchResult search(SearchDescriptor searchDesc) throws Exception {
        // A fresh search client is built on each request and bound to the definition cache for the
        // current client version.
        IuclidSearchClient searchClient = new IuclidSearchClient(getClient(), defMgr.getCache().get(getClientVersion()));
        return searchClient.search(searchDesc);
    }

    @DELETE
    @Path("demo")
    @Produces("application/json")
    public List<DeleteDescription> deleteAllEntities() throws Exception {
        // Returns the client's list of deletion descriptions unchanged.
        return getClient().deleteAllByAnnotationsDemoMode();
    }

    @GET
    @Path("inventory/{number}")
    @Produces("application/json")
    public String getInventory(@PathParam("number") String number) throws Exception {
        // The inventory number is passed through and the client's string is returned as is.
        return getClient().getInventory(number);
    }

    @GET
    @Path("attachment/{id}/info")
    @Produces("application/json")
    public AttachmentInfo getAttachmentInfo(@PathParam("id") String id) throws Exception {
        return getClient().getAttachmentInfo(id);
    }

    @GET
    @Path("attachment/{id}")
    @Produces("application/octet-stream")
    public Response getAttachment(@PathParam("id") String id) throws Exception{
        try {
            // The upstream response stays open after this method returns, because its body is
            // copied only later when the runtime writes the StreamingOutput.
            okhttp3.Response attResponse = getClient().getAttachment(id);
            // The filename comes from the upstream Content-Disposition header and is put into the
            // outgoing header inside quotes.
            String attFilename = getClient().getAttachmentFilename(attResponse.header("Content-Disposition"));
            return Response.ok("application/octet-stream")
                    .header("content-disposition", "attachment; filename=\"" + attFilename + "\"")
                    .entity(getStreamingOutput(attResponse))
                    .build();
        } catch (Exception e){
            // Wraps only failures raised while setting up the response; errors during the later
            // streaming happen after return and are not caught here.
            throw new IuclidException(IuclidError.IE_1000_GENERAL_ERROR, e, "Cannot download attachment: " + id);
        }
    }

    @POST
    @Path("export/create")
    @Produces("application/json")
    public ExportToken createExport(@QueryParam("wsSessionId") String wsSessionId, ExportDescription exportDesc) throws Exception {
        // Environment is built again from system properties on every call, so this check uses the
        // current settings.
        if (!Environment.createBySystemProperties().isExportEnabled()) {
            throw new IuclidException(IuclidError.IE_5000_EXPORT, "Export is disabled by system configuration.");
        }
        try {
            // Any failure, including project exceptions, is wrapped as an export error whose
            // message is prefixed with a fixed text.
            return exportCtrl.create(wsSessionId, getClient(), exportDesc);
        } catch (Exception e){
            throw new IuclidException(IuclidError.IE_5000_EXPORT, e, "Cannot collect export information: " + e.getMessage());
        }
    }

    @POST
    @Path("exportToFilesystem")
    @Produces("application/json")
    public ExportFilesystemResult exportToFilesystem(@QueryParam("wsSessionId") String wsSessionId, ExportToken token) throws Exception {
        // When exports are limited to download, writing to the filesystem is refused before the
        // token is used.
        if (Environment.createBySystemProperties().isExportOnlyByDownload()) {
            throw new IuclidException(IuclidError.IE_5000_EXPORT, "Export is system configured to be only allowed by download.");
        }
        try {
            return exportCtrl.exportToFilesystem(wsSessionId, getClient(), token);
        } catch (IuclidException | IEFException | IEFMultiException e){
            // Project exception types are rethrown unchanged so their own error codes survive;
            // other exceptions are wrapped as export errors.
            throw e;
        } catch (Exception e){
            throw new IuclidException(IuclidError.IE_5000_EXPORT, e, e.getMessage());
        }
    }

    @POST
    @Path("exportToDownload")
    @Produces("application/octet-stream")
    public Response exportToDownload(@QueryParam("wsSessionId") String wsSessionId, ExportToken token) throws Exception {
        ExportDownloadResult downloadResult = null;
        try {
            downloadResult = exportCtrl.exportToDownload(wsSessionId, getClient(), token);
            // The result takes one of two forms: a zip file that is streamed, or a string result
            // sent as UTF-8 bytes.
            if(downloadResult.hasZipFile()){
                // The input stream is opened here, before returning, while the copy into the
                // response happens later when the runtime calls write.
                InputStream is = Files.newInputStream(downloadResult.getZipFile());
                StreamingOutput streamingOutput = new StreamingOutput() {
                    @Override
                    public void write(OutputStream os) throws IOException {
                        try {
                            // Both streams are closed whether or not the copy succeeds.
                            IOUtils.copy(is, os);
                        } finally {
                            IOUtils.closeQuietly(is);
                            IOUtils.closeQuietly(os);
                        }
                    }
                };
                return Response.ok(streamingOutput, "application/octet-stream")
                        .header("content-disposition", "attachment")
                        .build();
            } else {
                // Without a zip the string result is encoded as UTF-8 and sent as a plain
                // attachment.
                return Response.ok(downloadResult.getResult().getBytes(StandardCharsets.UTF_8), "application/octet-stream")
                        .header("content-disposition", "attachment")
                        .build();
            }
        } catch (IuclidException | IEFException | IEFMultiException e){
            // Same rethrow-or-wrap rule as exportToFilesystem.
            throw e;
        } catch (Exception e){
            throw new IuclidException(IuclidError.IE_5000_EXPORT, e, e.getMessage());
        } finally {
            // cleanup zip (delete, no files can be used again):
            if(downloadResult != null && downloadResult.hasZipFile()){
                // Runs when the method returns or throws; any failure while deleting is ignored so
                // the response or the original exception is kept.
                try { Files.deleteIfExists(downloadResult.getZipFile()); } catch (Exception ignored){}
            }
        }
    }

    /**
     * Turns the user's working-context codes for the entity into WorkingContext entries built from
     * definition trees, and always adds the complete tree when it exists and none of the entries
     * uses the COMPLETE code.
     */
    public List<WorkingContext> getWorkingContexts(IuclidEntityType entityType, String id) throws Exception {
        final List<String> contextCodes = getClient().web().getUserWorkingContexts(id);

        final var trees = defMgr.getCache().get(getClient().getVersion()).getTrees();
        final var contextDefs = defMgr.getCache().get(getClient().getVersion()).getWorkingContextDefinitions();
        // The complete tree is keyed as "COMPLETE." plus the upper-cased entity type string.
        final var completeTree = trees.get((("COMPLETE."+entityType.toString().toUpperCase())));
        final var completeCtx = completeTree != null ? WorkingContext.map(entityType, completeTree) : null;

         final var result = contextCodes.stream()
                 // find tree id from definition
                .map(code -> {
                    // A definition counts only when its applicableFor matches the entity type
                    // string and its identifier matches the code; otherwise the tree id falls back
                    // to the code, a dot and the entity type string.
                    final String treeId = contextDefs.stream()
                                .filter(wc -> Objects.equals(wc.getApplicableFor(), entityType.toString())
                                        && wc.getIdentifier().equals(code))
                            .findFirst()
                            .map(WorkingContextDefinition::getMainTreeId)
                            .orElse(code+"."+entityType);
                    final TocNode node = trees.get(treeId);
                    // Codes whose tree is missing from the cache become null and are filtered out,
                    // so unknown contexts are dropped without an error.
                    if(node != null) return WorkingContext.map(entityType, node);
                    else return null;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        // The complete context goes at the end of the list, and only when no mapped entry already
        // has the code COMPLETE, so it never appears twice.
        final boolean hasComplete = result.stream().anyMatch(wc -> wc.getCode().equals("COMPLETE"));
        if(!hasComplete && completeCtx != null) result.add(completeCtx);
        return result;
    }

    private StreamingOutput getStreamingOutput(okhttp3.Response attResponse) {
        // The copy runs when the runtime writes the entity, and the upstream response is closed in
        // finally even when the copy fails.
        StreamingOutput streamingOutput = os -> {
            try {
                IOUtils.copy(attResponse.body().byteStream(), os);
            } finally {
                if(attResponse!=null) attResponse.close();
            }
        };

        return streamingOutput;
    }

}
