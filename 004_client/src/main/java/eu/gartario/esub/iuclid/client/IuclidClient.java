package eu.gartario.esub.iuclid.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import eu.gartario.esub.iuclid.DocumentDefinition;
import eu.gartario.esub.iuclid.client.dto.AboutInfo;
import eu.gartario.esub.iuclid.client.dto.AttachmentInfo;
import eu.gartario.esub.iuclid.client.dto.AttachmentUploadInfo;
import eu.gartario.esub.iuclid.client.dto.DeleteDescription;
import eu.gartario.esub.iuclid.client.dto.DocumentIdentifier;
import eu.gartario.esub.iuclid.client.dto.EntityDocumentHeader;
import eu.gartario.esub.iuclid.client.dto.EntityHeader;
import eu.gartario.esub.iuclid.client.dto.HealthInfo;
import eu.gartario.esub.iuclid.client.dto.IuclidSettings;
import eu.gartario.esub.iuclid.client.entities.Attachment;
import eu.gartario.esub.iuclid.client.entities.DocumentEnvelope;
import eu.gartario.esub.iuclid.client.entities.DocumentHeader;
import eu.gartario.esub.iuclid.client.entities.DocumentRepresentation;
import eu.gartario.esub.iuclid.client.entities.DocumentSource;
import eu.gartario.esub.iuclid.client.entities.IuclidCollection;
import eu.gartario.esub.iuclid.client.entities.IuclidCollectionEntry;
import eu.gartario.esub.iuclid.client.entities.IuclidEntityType;
import eu.gartario.esub.iuclid.client.entities.TocNode;
import eu.gartario.esub.iuclid.client.entities.WorkingContextDefinition;
import eu.gartario.esub.iuclid.client.entities.phrases.PhraseGroupElem;
import eu.gartario.esub.iuclid.client.util.AttachmentUploadCallback;
import eu.gartario.esub.iuclid.client.util.RequestBodyUtil;
import eu.gartario.esub.iuclid.exceptions.IuclidClientException;
import eu.gartario.esub.iuclid.exceptions.IuclidError;
import eu.gartario.esub.iuclid.exceptions.IuclidException;
import eu.gartario.esub.iuclid.util.IdHelper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

public class IuclidClient extends IuclidBaseClient {
    /**
     * Per-client caches, filled on first successful lookup and never cleared or bounded here. They
     * are plain HashMaps, so one client instance is not meant for concurrent use.
     */
    private final Map<String, Set<PhraseGroupElem>> phraseGroupCache = new HashMap<String, Set<PhraseGroupElem>>();
    private final Map<String, List<String>> inventoryRefCache = new HashMap<>();
    private final Map<String, List<String>> inventoryRefValCache = new HashMap<>();

    /**
     * Null until given in a constructor or read by getAbout; getVersion returns it unchanged.
     */
    private String version = null;
    private IuclidClientInterceptor interceptor = null;

    /**
     * Create Iuclid client
     */
    public IuclidClient() {
        this(null, null);
    }
    
    /**
     * Create Iuclid client with fixed Iuclid version
     * 
     * @param version
     *            Iuclid version
     * @see IuclidClient#getVersion()
     */
    public IuclidClient(String version) {
        this(version, null);
    }

    /**
     * Create Iuclid client with interceptor
     * 
     * @param interceptor
     *            Iuclid interceptor
     */
    public IuclidClient(IuclidClientInterceptor interceptor) {
        this(null, interceptor);
    }

    /**
     * Create Iuclid client with fixed version and interceptor
     * 
     * @param version
     *            Iuclid version
     * @param interceptor
     *            Iuclid interceptor
     */
    public IuclidClient(String version, IuclidClientInterceptor interceptor) {
        this.version = version;
        this.interceptor = interceptor;
    }

    /**
     * Get Iuclid web client
     * 
     * @return IuclidWebClient
     */
    public IuclidWebClient web() {
        IuclidWebClient webClient = new IuclidWebClient();
        // Each call builds a new web client that takes the current trustAll and settings of this
        // client.
        webClient.setTrustAll(trustAll);
        webClient.setSettings(settings);

        return webClient;
    }

    /**
     * Test connection to an Iuclid instance
     * 
     * @param testSettings
     *            IuclidSettings to test
     * @throws IuclidClientException
     */
    public void testConnection(IuclidSettings testSettings) throws IuclidClientException {
        // Connection, credentials and log level come from testSettings, not from the client's own
        // settings. A successful response is closed only.
        Request request = this.buildRequestWithAuth(testSettings.getBasicAuthorization(),
                builder(testSettings.getUrl() + baseExtUrl + "system/user/" + testSettings.getUsername())
                        .addHeader("Accept", "application/vnd.iuclid6.ext+json;type=web.UserManagement"));

        Response response = executeRequest(request, IuclidClientTimeoutType.HEALTH, testSettings.getLogInterceptorLevel());

        if (response != null) {
            response.close();
        }
    }

    /**
     * Get about info from Iuclid instance
     * 
     * @return AboutInfo
     */
    public AboutInfo getAbout() throws IuclidClientException {
        Request request = this.buildRequest(builder(settings.getUrl() + baseExtUrl)
                .addHeader("Accept", "application/json"));

        try (Response response = executeRequest(request, IuclidClientTimeoutType.HEALTH)) {
            AboutInfo about = objectMapper.readValue(response.body().charStream(), AboutInfo.class);
            // Reading about info overwrites the stored version, including one fixed in the
            // constructor.
            this.version = about.getVersion();
            return about;
        } catch (IuclidClientException ex) {
            throw ex;
        } catch (Exception ex) {
            throwValueException(ex);
            return null;
        }
    }

    /**
     * Check app health
     * 
     * @return HealthInfo of the Iuclid instance
     * @throws IuclidClientException
     */
    public HealthInfo getHealth() throws IuclidClientException {
        Request request = this.buildRequest(builder(settings.getUrl() + baseSysUrl + "health")
                .addHeader("Accept", "application/json, text/plain, */*"));

        try (Response response = executeRequest(request, IuclidClientTimeoutType.HEALTH)) {
            return objectMapper.readValue(response.body().string(), HealthInfo.class);
        } catch (IuclidClientException ex) {
            throw ex;
        } catch (Exception ex) {
            throwValueException(ex);
            return null;
        }
    }

    /**
     * Get Iuclid specific definition tree by name
     * 
     * @param treeName Name of the tree
     * @return TocNode
     * @throws IuclidClientException
     */
    public TocNode getTreeByName(String treeName) throws IuclidClientException {
        HttpUrl url = this.parseUrl(settings.getUrl() + baseExtUrl + "definition/tree/" + treeName);

        final HttpUrl finalUrl = url.newBuilder().build();

        Request request = this.buildRequestWithAuth(builder(finalUrl));

        TocNode resultValue = null;

        try (Response response = executeRequest(request, IuclidClientTimeoutType.DEFINITION)) {
            resultValue = objectMapper.readValue(response.body().string(), TocNode.class);
        } catch (IuclidClientException ex) {
            throw ex;
        } catch (Exception ex) {
            throwValueException(ex);
        }

        return resultValue;
    }

    /**
     * Get all Iuclid specific definition trees
     * @return Map of tree name to TocNode
     * @throws IuclidClientException
     */
    public Map<String, TocNode> getTrees() throws IuclidClientException {
        HttpUrl url = this.parseUrl(settings.getUrl() + baseExtUrl + "definition/tree");

        final HttpUrl finalUrl = url.newBuilder().build();

        IuclidCollection<TocNode> collection = performTreeRequest(finalUrl);
        // The tree list holds only URIs; each tree is then fetched by name in a separate request.
        Collection<String> names = collection.getResults().stream()
                .map(ice -> IdHelper.getIdFromUri(ice.getUri())).toList();

        Map<String, TocNode> result = new HashMap<>();
        for (String name : names) {
            // Trees whose fetch yields null are left out of the map instead of being stored as
            // null.
            Optional.ofNullable(getTreeByName(name)).ifPresent(tree -> result.put(name, tree));
        }

        return result;
    }

    @Nullable
    private IuclidCollection<TocNode> performTreeRequest(HttpUrl url) throws IuclidClientException {
        Request request = this.buildRequestWithAuth(builder(url));

        IuclidCollection<TocNode> collection = null;

        try (Response response = executeRequest(request, IuclidClientTimeoutType.DEFINITION)) {
            ResponseBody body = response.body();
            if (body != null) {
                collection = objectMapper.readValue(body.charStream(), new TypeReference<IuclidCollection<TocNode>>() {});
            }
        } catch (IuclidClientException ex) {
            throw ex;
        } catch (Exception ex) {
            throwValueException(ex);
        }

        return collection;
    }

    /**
     * Get all working context definitions
     * 
     * @return List of WorkingContextDefinition, empty if the response has no body
     * @throws IuclidClientException
     */
    public List<WorkingContextDefinition> getWorkingContextDefinitions() throws IuclidClientException {
        HttpUrl url = this.parseUrl(settings.getUrl() + baseExtUrl + "definition/workingcontext");

        final HttpUrl finalUrl = url.newBuilder().build();

        Request request = this.buildRequestWithAuth(builder(finalUrl));

        try (Response response = executeRequest(request, IuclidClientTimeoutType.DEFINITION)) {
            ResponseBody body = response.body();
            if (body != null) {
                // A body-less response falls through to the empty list.
                return objectMapper.readValue(body.charStream(), new TypeReference<List<WorkingContextDefinition>>() {});
            }
        } catch (IuclidClientException ex) {
            throw ex;
        } catch (Exception ex) {
            throwValueException(ex);
        }

        return Collections.emptyList();
    }

    /**
     * Get Iuclid entity body as JSON
     * 
     * @param entityType Iuclid entity type
     * @param id         Entity uuid
     * @return Entity body as JSON string
     * @throws IuclidClientException
     */
    public String getEntity(IuclidEntityType entityType, String id) throws IuclidClientException {
        // A missing envelope yields null instead of an exception.
        DocumentEnvelope entityEnvelope = getEntityEnvelope(entityType, id);
        if (entityEnvelope != null) {
            return entityEnvelope.getBody();
        }

        return null;
    }

    /**
     * Check whether an entity exists
     * 
     * @param id
     *            uuid
     * @return whether an entity with this uuid exists
     */
    public boolean existsByUuid(String id) throws IuclidClientException {
        return getHeaderByUuid(id) != null;
    }

    /**
     * Get entity header by uuid
     * 
     * @param id
     *            uuid
     * @return header of entity
     */
    public DocumentHeader getHeaderByUuid(String id) throws IuclidClientException {
        // replace removes every "/0", so "abc/0" is queried as "abc". The limit of 1 is used
        // because a uuid is expected to match at most one item.
        HttpUrl url = this.parseUrl(settings.getUrl() + baseExtUrl + "query/iuclid6/byUuid"
                ).newBuilder().addQueryParameter("l", "1")
                .addQueryParameter("uuid", id.replace("/0", ""))
                .addQueryParameter("formatter", "iuclid6.DocumentSecuredRepresentation")
                .build();
        Request request = this.buildRequestWithAuth(builder(url));
        
        IuclidCollection<DocumentHeader> collection = null;
        try (Response response = executeRequest(request)) {
            String responseStr = response.body().string();
            
            collection = objectMapper.readValue(responseStr,
                    new TypeReference<IuclidCollection<DocumentHeader>>() {});
        } catch (IuclidClientException ex) {
            throw ex;
        } catch (Exception ex) {
            throwValueException(ex);
        }
        
        // A total count of zero means the uuid is unknown and maps to null rather than an
        // exception.
        if (collection.getTotalCount() == 0)
            return null;
        
        return collection.getResults().get(0).getRepresentation();
    }

    /**
     * Get document meta info and body
     * @param id  uuid
     * @return DocumentEnvelope {@link DocumentEnvelope}
     */
    public DocumentEnvelope getByUuid(String id) throws IuclidClientException {
        // Same lookup as getHeaderByUuid, but with the Document formatter, which returns the full
        // header-and-body pair instead of the secured representation.
        HttpUrl url = this.parseUrl(settings.getUrl() + baseExtUrl + "query/iuclid6/byUuid"
                ).newBuilder().addQueryParameter("l", "1")
                .addQueryParameter("uuid", id.replace("/0", ""))
                .addQueryParameter("formatter", "iuclid6.Document")
                .build();
        Request request = this.buildRequestWithAuth(builder(url));

        IuclidCollection<List<Object>> collection = null;
        try (Response response = executeRequest(request)) {
            String responseStr = response.body().string();
            
            collection = objectMapper.readValue(responseStr,
                    new TypeReference<IuclidCollection<List<Object>>>() {});
        } catch (IuclidClientException ex) {
            throw ex;
        } catch (Exception ex) {
            throwValueException(ex);
        }

        if (collection.getTotalCount() == 0)
            return null;

        IuclidCollectionEntry<List<Object>> docEntry = collection.getResults().get(0);

        String docEnvUri = docEntry.getUri();
        List<Object> docEnvParts = docEntry.getRepresentation();

        // The document formatter returns a two-element array of header and body; any other size
        // does not fit the envelope.
        if (docEnvParts.size() != 2)
            throwValueException("Request body doesn't match document envelope pattern");

        DocumentEnvelope docEnv = null;
        try {
            // The generic List<Object> is turned back into a tree so the header part can be bound
            // to DocumentHeader.
            JsonNode responseJson = objectMapper.valueToTree(docEnvParts);

            DocumentHeader header = objectMapper.treeToValue(responseJson.get(0), DocumentHeader.class);
            // The body must be a JSON object; any other node type fails the cast and ends up in
            // throwValueException.
            ObjectNode body = (ObjectNode) responseJson.get(1);

            // The URI decides which hook runs. A parent entity URI goes to interceptGetEntity with
            // the entity type; a document URI goes to interceptGetDocument with the document type.
            if (interceptor != null) {
                DocumentIdentifier docId = new DocumentIdentifier(docEnvUri);
                if (docId.isParentDocument())
                    interceptor.interceptGetEntity(docId.getType(), header, body);
                else
                    interceptor.interceptGetDocument(docId.getDocType(), header, body);
            }

            // The body is serialized after the interceptor ran, so its changes are in the returned
            // string. Since the body node belongs to responseJson, the stored tree shows them too.
            docEnv = new DocumentEnvelope(responseJson, header, objectMapper.writeValueAsString(body));
        } catch (Exception ex) {
            throwValueException(ex);
        }
        
        return docEnv;
    }

    /**
     * Get document meta info and body
     * 
     * @param entityType Iuclid entity type
     * @param id         Entity uuid
     * @return DocumentEnvelope {@link DocumentEnvelope}
     * @see #getEntity(IuclidEntityType, String)
     */
    public DocumentEnvelope getEntityEnvelope(IuclidEntityType entityType, String id) throws IuclidClientException {
        HttpUrl url = this.parseUrl(settings.getUrl() + baseExtUrl + "raw/" + entityType + "/" + id
                ).newBuilder().build();
        Request request = this.buildRequestWithAuth(builder(url)
                .addHeader("Accept", "application/vnd.iuclid6.ext+json;type=iuclid6.Document"));

        try (Response response = executeRequest(request)) {
            String responseStr = response.body().string();
            
            JsonNode responseJson = objectMapper.readTree(responseStr);
            // get on a JSON array returns null for a missing index, so this requires at least two
            // elements. Elements after the second are ignored.
            if (responseJson.isArray() && responseJson.get(0) != null && responseJson.get(1) != null) {
                DocumentHeader header = objectMapper.treeToValue(responseJson.get(0), DocumentHeader.class);
                ObjectNode body = (ObjectNode) responseJson.get(1);

                if (interceptor != null)
                    interceptor.interceptGetEntity(entityType, header, body);

                return new DocumentEnvelope(responseJson, header, objectMapper.writeValueAsString(body));
            }

            throwValueException("Request body doesn't match document envelope pattern");
        } catch (IuclidClientException ex) {
            throw ex;
        } catch (Exception ex) {
            throwValueException(ex);
        }
        
        return null;
    }
    
    /**
     * Get document meta info
     * @param entityType Iuclid entity type
     * @param id uuid
     * @return Entity header as DocumentHeader
     * @see #getEntity(IuclidEntityType, String)
     */
    public DocumentHeader getEntityHeader(IuclidEntityType entityType, String id) throws IuclidClientException {
        DocumentEnvelope entityEnv = getEntityEnvelope(entityType, id);
        return entityEnv != null ? entityEnv.getHeader() : null;
    }

    /**
     * Get all documents beneath an Iuclid entity
     * 
     * @param entityType
     *            Iuclid entity type
     * @param id
     *            Entity uuid
     * @return Headers of the entity's documents as EntityDocumentHeader
     */
    public List<EntityDocumentHeader> getEntityDocuments(IuclidEntityType entityType, String id) throws IuclidClientException {
        // A limit of -1 requests all documents. The "/0" suffix is stripped from the entity id
        // before it goes into the path.
        HttpUrl url = this.parseUrl(settings.getUrl() + baseExtUrl + "raw/" + entityType + "/" + id.replace("/0", "") + "/documents"
                ).newBuilder().addQueryParameter("l", "-1")
                .addQueryParameter("formatter", "iuclid6.DocumentSecuredRepresentation")
                .build();
        Request request = this.buildRequestWithAuth(builder(url)
                .addHeader("Accept", "application/vnd.iuclid6.ext+json;type=iuclid6.DocumentSecuredRepresentation"));

        IuclidCollection<DocumentHeader> collection = null;
        try (Response response = executeRequest(request)) {
            String responseStr = response.body().string();
            
            collection = objectMapper.readValue(responseStr,
                    new TypeReference<IuclidCollection<DocumentHeader>>() {});
        } catch (IuclidClientException ex) {
            throw ex;
        } catch (Exception ex) {
            throwValueException(ex);
        }

        return collection.getResults().stream()
                .map(IuclidCollectionEntry::getRepresentation)
                .map(DocumentHeader::toEntityDocumentHeader)
                .filter(doc -> !entityType.toString().equals(doc.getType()))
                .collect(Collectors.toList());
    }

    /**
     * Get document meta info
     * @param entityType Iuclid entity type
     * @param id Entity uuid
     * @param docType document type as ISDO token
     * @param docId document uuid
     * @return Document header as DocumentHeader
     * @see #getEntityDocument(IuclidEntityType, String, String, String)
     */
    public DocumentHeader getEntityDocumentHeader(
            IuclidEntityType entityType,
            String id,
            String docType,
            String docId) throws IuclidClientException {
        HttpUrl url = this.parseUrl(settings.getUrl() + baseExtUrl + "raw/"
                + entityType
                + "/" + id
                + "/document/" + docType
                + "/" + docId
                ).newBuilder()
                .addQueryParameter("formatter", "iuclid6.DocumentSecuredRepresentation")
                .build();
        Request request = this.buildRequestWithAuth(builder(url)
                .addHeader("Accept", "application/vnd.iuclid6.ext+json;type=iuclid6.DocumentSecuredRepresentation"));

        try (Response response = executeRequest(request)) {
            String responseStr = response.body().string();

            return objectMapper.readValue(responseStr, DocumentHeader.class);
        } catch (IuclidClientException ex) {
            throw ex;
        } catch (Exception ex) {
            throwValueException(ex);
        }

        return null;
    }

    /**
     * Get document body
     * @param docIdentifier {@link DocumentIdentifier}
     * @return Entity body as JSON string
     * @see #getEntityDocumentEnvelope
     */
    public String getEntityDocument(DocumentIdentifier docIdentifier) throws IuclidClientException {
        return getEntityDocument(docIdentifier.getType(),
                                 docIdentifier.getId(),
                                 docIdentifier.getDocType(),
                                 docIdentifier.getDocId());
    }

    /**
     * Get document body
     * 
     * @param entityType     Iuclid entity type
     * @param id             Entity uuid
     * @param docType        document type as ISDO token
     * @param docId          document uuid
     * @return Entity body as JSON string
     * @throws IuclidClientException
     * @see #getEntityDocumentEnvelope
     */
    public String getEntityDocument(
            IuclidEntityType entityType,
            String id,
            String docType,
            String docId) throws IuclidClientException {
        DocumentEnvelope envelope = getEntityDocumentEnvelope(entityType, id, docType, docId);
        if (envelope != null)
            return envelope.getBody();

        return null;
    }

    /**
     * Get document meta info and body
     * @param docIdentifier {@link DocumentIdentifier}
     * @return DocumentEnvelope {@link DocumentEnvelope}
     */
    public DocumentEnvelope getEntityDocumentEnvelope(DocumentIdentifier docIdentifier) throws IuclidClientException {
        return getEntityDocumentEnvelope(docIdentifier.getType(),
                                        docIdentifier.getId(),
                                        docIdentifier.getDocType(),
                                        docIdentifier.getDocId());
    }

    /**
     * Get document meta info and body
     * @param entityType Iuclid entity type
     * @param id Entity uuid
     * @param docType document type as ISDO token
     * @param docId document uuid
     * @return DocumentEnvelope {@link DocumentEnvelope}
     */
    public DocumentEnvelope getEntityDocumentEnvelope(
            IuclidEntityType entityType,
            String id,
            String docType,
            String docId) throws IuclidClientException {
        HttpUrl url = this.parseUrl(settings.getUrl() + baseExtUrl + "raw/"
                + entityType
                + "/" + id
                + "/document/" + docType
                + "/" + docId
                ).newBuilder().build();
        Request request = this.buildRequestWithAuth(builder(url)
                .addHeader("Accept", "application/vnd.iuclid6.ext+json;type=iuclid6.Document"));

        try (Response response = executeRequest(request)) {
            String responseStr = response.body().string();

            // A new default ObjectMapper is used here, so configuration of the shared objectMapper
            // does not apply to this parse and serialization.
            ObjectMapper om = new ObjectMapper();
            JsonNode responseJson = om.readTree(responseStr);
            if (responseJson.isArray() && responseJson.get(0) != null && responseJson.get(1) != null) {
                DocumentHeader header = om.treeToValue(responseJson.get(0), DocumentHeader.class);
                ObjectNode body = (ObjectNode) responseJson.get(1);

                // Same envelope handling as getEntityEnvelope, but the document hook receives the
                // document type instead of the entity type.
                if (interceptor != null)
                    interceptor.interceptGetDocument(docType, header, body);

                return new DocumentEnvelope(responseJson, header, om.writeValueAsString(body));
            }

            throwValueException("Request body doesn't match document envelope pattern");
        } catch (IuclidClientException ex) {
            throw ex;
        } catch (Exception ex) {
            throwValueException(ex);
        }
        
        return null;
    }

    /**
     * Create or update document via PUT raw/:entityType/:entityId/document/:documentType/:documentId
     * @param entityType
     *            Iuclid entity type
     * @param entityId
     *            Entity uuid
     * @param documentType
     *            Document type as ISDO token string
     * @param documentId
     *            Document uuid
     * @param entityDocument
     *            Document to be stored under the entity
     * @throws IuclidClientException
     */
    public void updateEntityDocument(IuclidEntityType entityType,
            String entityId, String documentType, String documentId, JsonNode entityDocument)
            throws IuclidClientException {
        // Neither a name nor a cached header is passed, so the stored name stays and no locking
        // check runs.
        updateEntityDocument(entityType, entityId, documentType, documentId, null, null, entityDocument);
    }

    /**
     * Create or update document via PUT raw/:entityType/:entityId/document/:documentType/:documentId
     * @param entityType
     *            Iuclid entity type
     * @param entityId
     *            Entity uuid
     * @param documentType
     *            Document type as ISDO token string
     * @param documentId
     *            Document uuid
     * @param cachedHeader
     *            DocumentHeader from cache for optimistic locking
     * @param entityDocument
     *            Document to be stored under the entity
     * @throws IuclidClientException
     */
    public void updateEntityDocument(IuclidEntityType entityType,
            String entityId, String documentType, String documentId, DocumentHeader cachedHeader, JsonNode entityDocument)
            throws IuclidClientException {
        updateEntityDocument(entityType, entityId, documentType, documentId, null, cachedHeader, entityDocument);
    }

    /**
     * Create or update document via PUT raw/:entityType/:entityId/document/:documentType/:documentId
     * @param entityType
     *            Iuclid entity type
     * @param entityId
     *            Entity uuid
     * @param documentType
     *            Document type as ISDO token string
     * @param documentId
     *            Document uuid
     * @param cachedHeader
     *            DocumentHeader from cache for optimistic locking
     * @param entityDocument
     *            Document to be stored under the entity
     * @param force
     *            Whether optimistic locking should be bypassed
     * @throws IuclidClientException
     */
    public void updateEntityDocument(IuclidEntityType entityType,
    String entityId, String documentType, String documentId, DocumentHeader cachedHeader, JsonNode entityDocument,
    boolean force)
    throws IuclidClientException {
        updateEntityDocument(entityType, entityId, documentType, documentId, null, cachedHeader, entityDocument, force);
    }

    /**
     * Create or update document via PUT raw/:entityType/:entityId/document/:documentType/:documentId
     * @param entityType
     *            Iuclid entity type
     * @param entityId
     *            Entity uuid
     * @param documentType
     *            Document type as ISDO token string
     * @param documentId
     *            Document uuid
     * @param documentName
     *            Document name
     * @param entityDocument
     *            Document to be stored under the entity
     * @throws IuclidClientException
     */
    public void updateEntityDocument(IuclidEntityType entityType,
            String entityId, String documentType, String documentId, String documentName, JsonNode entityDocument)
            throws IuclidClientException {
        updateEntityDocument(entityType, entityId, documentType, documentId, documentName, null, entityDocument);
    }

    /**
     * Create or update document via PUT raw/:entityType/:entityId/document/:documentType/:documentId
     * @param entityType
     *            Iuclid entity type
     * @param entityId
     *            Entity uuid
     * @param documentType
     *            Document type as ISDO token string
     * @param documentId
     *            Document uuid
     * @param documentName
     *            Document name
     * @param cachedHeader
     *            DocumentHeader from cache for optimistic locking
     * @param entityDocument
     *            Document to be stored under the entity
     * @throws IuclidClientException
     */
    public void updateEntityDocument(IuclidEntityType entityType,
            String entityId, String documentType, String documentId, String documentName, DocumentHeader cachedHeader, JsonNode entityDocument)
            throws IuclidClientException {
        // The default is a locked write; the check still runs only if cachedHeader carries a
        // modifiedOn.
        updateEntityDocument(entityType, entityId, documentType, documentId, documentName, cachedHeader, entityDocument, false);
    }

    /**
     * Create or update document via PUT raw/:entityType/:entityId/document/:documentType/:documentId
     * @param entityType
     *            Iuclid entity type
     * @param entityId
     *            Entity uuid
     * @param documentType
     *            Document type as ISDO token string
     * @param documentId
     *            Document uuid
     * @param documentName
     *            Document name
     * @param cachedHeader
     *            DocumentHeader from cache for optimistic locking
     * @param entityDocument
     *            Document to be stored under the entity
     * @param force
     *            Whether optimistic locking should be bypassed
     * @throws IuclidClientException
     */
    public void updateEntityDocument(IuclidEntityType entityType,
    String entityId, String documentType, String documentId, String documentName, DocumentHeader cachedHeader, JsonNode entityDocument,
    boolean force)
    throws IuclidClientException {
        // The current header is fetched from the server first. It serves both as the reference for
        // the locking check and as the header that is written back, so server-side header fields
        // survive the PUT.
        DocumentHeader docHeader = getEntityDocumentHeader(entityType, entityId, documentType, documentId);

        // With force set, the modifiedOn comparison is skipped and the write goes through even if
        // the server copy changed since the cached header was read.
        if (!force) {
            validateModifiedOnBeforeUpdate(cachedHeader, docHeader);
        }

        // The key is rebuilt as document id plus "/0", e.g. "abc" becomes "abc/0". This means the
        // header sent always names the document in the URL, whatever key the server returned.
        docHeader.setKey(documentId + "/0");
        docHeader.setDefinition(documentType);
        
        // When an interceptor is set, the document name is handed to it and not applied here; only
        // without an interceptor does a non-null name overwrite the header name.
        if (interceptor != null)
            interceptor.interceptPutDocument(documentType, docHeader, (ObjectNode) entityDocument, documentName);
        else if (documentName != null)
            docHeader.setName(documentName);

        // The PUT body has the same two-element shape as a read envelope: header first, document
        // body second.
        Object[] newDocument = { docHeader, entityDocument };

        RequestBody body = null;
        try {
            String bodyStr = objectMapper.writeValueAsString(newDocument);
            body = RequestBody.create(bodyStr, MediaType.parse("application/vnd.iuclid6.ext+json;type=iuclid6.Document"));
        } catch (Exception ex) {
            throwBodyException(ex);
        }

        Request request = this.buildRequestWithAuth(builder(settings.getUrl() + baseExtUrl + "raw/" + entityType + "/" + entityId + "/document/" + documentType + "/" + documentId)
                .addHeader("Accept", "application/json, text/plain, */*")
                .put(body));

        Response response = executeRequest(request);

        if (response != null) {
            response.close();
        }
    }

    /**
     * Search inventory
     * 
     * @param query
     *         Search query, optionally followed by '@' and an inventory code
     * @return The one and only inventory entry matching the query
     */
    public String getInventory(String query) throws IuclidClientException {
        return getInventory(query, false);
    }

    /**
     * Search inventory
     * 
     * @param query
     *         Search query, optionally followed by '@' and an inventory code
     * @param asReferenceValue
     *         whether the return value should be a reference value (number@inventoryCode)
     * @return The one and only inventory entry matching the query
     */
    public String getInventory(String query, boolean asReferenceValue) throws IuclidClientException {
        // Asking for at most two entries is enough to tell "exactly one" from "ambiguous" without
        // loading the full result set.
        List<String> inventoryStrs = searchInventory(2, query, asReferenceValue);
        if (inventoryStrs.size() == 0)
            throw new IuclidClientException("No inventory entry for query <" + query + "> found");

        if (inventoryStrs.size() > 1)
            throw new IuclidClientException("Multiple inventory entries for query <" + query + "> found");

        return inventoryStrs.get(0);
    }

    /**
     * Search inventory
     * 
     * @param amount
     *        Return only up to specified results (specify -1 for unlimited amount)
     * @param query
     *         Search query, optionally followed by '@' and an inventory code
     * @param asReferenceValue
     *         whether return values should be reference values (number@inventoryCode)
     * @return All inventory entries matching the query
     */
    public List<String> searchInventory(int amount, String query, boolean asReferenceValue) throws IuclidClientException {
        // The inventory caches are keyed by amount and query, so a search with amount 2 does not
        // answer a later search for the same query with -1. The two caches are separate because the
        // same query yields JSON strings in one mode and number@code strings in the other.
        String cacheKey = amount + ":" + query;
        if ((asReferenceValue ? inventoryRefValCache : inventoryRefCache).containsKey(cacheKey)) {
            return (asReferenceValue ? inventoryRefValCache : inventoryRefCache).get(cacheKey);
        }

        HttpUrl.Builder builder = this.parseUrl(settings.getUrl() + baseExtUrl + "inventory").newBuilder()
                .addQueryParameter("l", String.valueOf(amount));
        
        // A null or empty query sends no q parameter, so the server returns unfiltered entries up
        // to the amount.
        if(!StringUtils.isEmpty(query)) {
            // A query like "water@EC" becomes q=water and code=EC. Parts after a second '@' are
            // ignored. A trailing '@' gives no code, because split drops trailing empty parts.
            String[] queryParams = query.split("@");
            builder = builder.addQueryParameter("q", queryParams[0]);
            if (queryParams.length > 1)
                builder = builder.addQueryParameter("code", queryParams[1]);
        }

        HttpUrl url = builder.build();
        Request request = this.buildRequestWithAuth(builder(url));
        
        IuclidCollection<Map<String, Object>> collection = null;
        try (Response response = executeRequest(request)) {
            String responseStr = response.body().string();
            
            collection = objectMapper.readValue(responseStr,
                    new TypeReference<IuclidCollection<Map<String, Object>>>() {});
        } catch (IuclidClientException ex) {
            throw ex;
        } catch (Exception ex) {
            throwValueException(ex);
        }

        List<String> inventory = new ArrayList<>();
        for (IuclidCollectionEntry<Map<String, Object>> entry : collection.getResults()) {
            try {
                String invVal;
                if (asReferenceValue) {
                    // A reference value has the form number@inventoryCode, e.g. "123@EC". A
                    // missing key is rendered by string concatenation as "null".
                    invVal = entry.getRepresentation().get("number")
                            + "@"
                            + entry.getRepresentation().get("inventoryCode");
                } else {
                    invVal = objectMapper.writeValueAsString(entry.getRepresentation());
                }

                inventory.add(invVal);
            } catch (Exception e) {
                throwValueException(e.getMessage());
            }
        }

        (asReferenceValue ? inventoryRefValCache : inventoryRefCache).put(cacheKey, inventory);

        return inventory;
    }

    /**
     * Get all entity headers of a specific entity type
     * @param entityType Iuclid entity type
     * @return header of all entities
     */
    public List<EntityHeader> getAllEntitiesByType(IuclidEntityType entityType) throws IuclidClientException {
        HttpUrl url = this.parseUrl(settings.getUrl() + baseExtUrl + "raw/" + entityType
                ).newBuilder().addQueryParameter("l", "-1")
                .addQueryParameter("formatter", "iuclid6.DocumentSecuredRepresentation")
                .addQueryParameter("filter", "web.ListQuery")
                .build();
        Request request = this.buildRequestWithAuth(builder(url)
                .addHeader("Accept", "application/vnd.iuclid6.ext+json;type=iuclid6.DocumentSecuredRepresentation"));
        
        IuclidCollection<Map<String,Object>> collection = null;
        try (Response response = executeRequest(request)) {
            String responseStr = response.body().string();
            
            collection = objectMapper.readValue(responseStr,
                    new TypeReference<IuclidCollection<Map<String,Object>>>() {});
        } catch (IuclidClientException ex) {
            throw ex;
        } catch (Exception ex) {
            throwValueException(ex);
        }
        
        return collection.getResults().stream()
            .map(ice -> ice.getRepresentation())
            .map(attDict -> {
                EntityHeader entity = new EntityHeader();
                // Keys look like "uuid/0"; everything from the first slash on is removed.
                entity.setId(getFromObjectMap(attDict, "key").replaceAll("/.*", ""));
                entity.setType(entityType);
                // The identifier field depends on the type. The default branch uses the name for
                // both identifier and name.
                switch(entityType){
                    case CONTACT:
                        entity.setIdentifier(getFromObjectMap(attDict, "organisation"));
                        entity.setName(getFromObjectMap(attDict, "name"));
                        break;
                    case REFERENCE_SUBSTANCE:
                        entity.setIdentifier(getFromObjectMap(attDict, "casNumber"));
                        entity.setName(getFromObjectMap(attDict, "name"));
                        break;
                    case LITERATURE:
                        entity.setIdentifier(getFromObjectMap(attDict, "companyOwnerStudyNo"));
                        entity.setName(getFromObjectMap(attDict, "name"));
                        break;
                    default:
                        entity.setIdentifier(getFromObjectMap(attDict, "name"));
                        entity.setName(getFromObjectMap(attDict, "name"));
                        break;
                }
                return entity;
            })
            .collect(Collectors.toList());
    }
    
    /**
     * Missing keys and JSON nulls both give null; other values are passed through toString.
     */
    private String getFromObjectMap(Map<String,Object> map, String key) {
        Object val = map.get(key);
        return val == null ? null :  val.toString();
    }

    /**
     * Create entity
     * 
     * @param entityType
     *            Iuclid entity type
     * @param name 
     *            name of new entity
     * @param entity
     *            Entity to be stored as JSON
     * @return {@link DocumentSource}
     */
    public DocumentSource createEntity(IuclidEntityType entityType, String name, JsonNode entity) throws IuclidClientException {
        DocumentHeader docHeader = new DocumentHeader();
        // A new entity header carries only definition and name; no key is set because the server
        // assigns the id.
        docHeader.setDefinition(entityType.toString());
        docHeader.setName(name);
        
        // The interceptor may change both header and body before they are serialized. The body
        // must be an ObjectNode for the cast.
        if (interceptor != null)
            interceptor.interceptPutEntity(entityType, docHeader, (ObjectNode) entity);
        
        Object[] newDocument = { docHeader, entity };

        RequestBody body = null;
        try {
            String bodyStr = objectMapper.writeValueAsString(newDocument);
            body = RequestBody.create(bodyStr, MediaType.parse("application/vnd.iuclid6.ext+json;type=iuclid6.Document"));
        } catch (Exception ex) {
            throwBodyException(ex);
        }

        Request request = this.buildRequestWithAuth(builder(settings.getUrl() + baseExtUrl + "raw/" + entityType)
                .addHeader("Accept", "application/json, text/plain, */*")
                .post(body));
        
        DocumentSource createdSource = null;
        try (Response response = executeRequest(request)) {
            String responseStr = response.body().string();
            
            createdSource = objectMapper.readValue(responseStr, DocumentSource.class);
        } catch (IuclidClientException ex) {
            throw ex;
        } catch (Exception ex) {
            throwValueException(ex);
        }

        // A response without an id counts as a failed creation.
        if (createdSource.getId() == null)
            throwValueException("Created DocumentSource has no valid UUUID");

        return createdSource;
    }

    /**
     * Create document
     * 
     * @param entityType
     *            Iuclid entity type
     * @param entityId
     *            Entity uuid
     * @param documentType
     *            Document type as ISDO token string
     * @param name 
     *            name of new document
     * @param document
     *            Document to be stored as JSON
     * @return {@link DocumentSource}
     */
    public DocumentSource createEntityDocument(IuclidEntityType entityType,
            String entityId, String documentType, String name, JsonNode document)
            throws IuclidClientException {
        DocumentHeader docHeader = new DocumentHeader();
        docHeader.setDefinition(documentType);
        
        // As in updates, a given name goes to the interceptor if one is set, and is applied
        // directly only without one.
        if (interceptor != null)
            interceptor.interceptPutDocument(documentType, docHeader, (ObjectNode) document, name);
        else if (name != null)
            docHeader.setName(name);
        
        Object[] newDocument = { docHeader, document };

        RequestBody body = null;
        try {
            String bodyStr = objectMapper.writeValueAsString(newDocument);
            body = RequestBody.create(bodyStr, MediaType.parse("application/vnd.iuclid6.ext+json;type=iuclid6.Document"));
        } catch (Exception ex) {
            throwBodyException(ex);
        }

        Request request = this.buildRequestWithAuth(builder(settings.getUrl() + baseExtUrl + "raw/" + entityType + "/" + entityId + "/document/" + documentType)
                .addHeader("Accept", "application/json, text/plain, */*")
                .post(body));
        
        DocumentSource createdSource = null;
        try (Response response = executeRequest(request)) {
            String responseStr = response.body().string();
            
            createdSource = objectMapper.readValue(responseStr, DocumentSource.class);
        } catch (IuclidClientException ex) {
            throw ex;
        } catch (Exception ex) {
            throwValueException(ex);
        }
        
        if (createdSource.getId() == null)
            throwValueException("Created DocumentSource has no valid UUUID");

        return createdSource;
    }

    /**
     * Update entity
     * @param entityType
     *            Iuclid entity type
     * @param entityId
     *            Entity uuid
     * @param entity
     *            Entity to be stored as JSON
     * @throws IuclidClientException
     */
    public void updateEntity(IuclidEntityType entityType, String entityId, JsonNode entity) throws IuclidClientException {
        // No cached header means no locking check, so this overload behaves like a forced write.
        updateEntity(entityType, entityId, null, entity, false);
    }

    /**
     * Update entity
     * @param entityType
     *            Iuclid entity type
     * @param entityId
     *            Entity uuid
     * @param entity
     *            Entity to be stored as JSON
     * @param force
     *            Whether optimistic locking should be bypassed
     * @throws IuclidClientException
     */
    public void updateEntity(IuclidEntityType entityType, String entityId, JsonNode entity, boolean force) throws IuclidClientException {
        updateEntity(entityType, entityId, null, entity, force);
    }

    /**
     * Update entity
     * @param entityType
     *            Iuclid entity type
     * @param entityId
     *            Entity uuid
     * @param existingHeader
     *            DocumentHeader from cache for optimistic locking
     * @param entity
     *            Entity to be stored as JSON
     * @throws IuclidClientException
     */
    public void updateEntity(IuclidEntityType entityType, String entityId, DocumentHeader existingHeader, JsonNode entity) throws IuclidClientException {
        updateEntity(entityType, entityId, existingHeader, entity, false);
    }

    /**
     * Update entity
     * @param entityType
     *            Iuclid entity type
     * @param entityId
     *            Entity uuid
     * @param existingHeader
     *            DocumentHeader from cache for optimistic locking
     * @param entity
     *            Entity to be stored as JSON
     * @param force
     *            Whether optimistic locking should be bypassed
     * @throws IuclidClientException
     */
    public void updateEntity(IuclidEntityType entityType, String entityId, DocumentHeader existingHeader, JsonNode entity, boolean force) throws IuclidClientException {
        // query entity header
        DocumentHeader docHeader = getEntityHeader(entityType, entityId);

        // With force set, a changed server copy is overwritten without a DIRTY_WRITE error.
        if (!force) {
            validateModifiedOnBeforeUpdate(existingHeader, docHeader);
        }

        // Same key rule as for documents: the entity id plus "/0", whatever key the server header
        // carried.
        docHeader.setKey(entityId + "/0");
        docHeader.setDefinition(entityType.toString());

        if (interceptor != null)
            interceptor.interceptPutEntity(entityType, docHeader, (ObjectNode) entity);

        Object[] newDocument = { docHeader, entity };

        RequestBody body = null;
        try {
            String bodyStr = objectMapper.writeValueAsString(newDocument);
            body = RequestBody.create(bodyStr, MediaType.parse("application/vnd.iuclid6.ext+json;type=iuclid6.Document"));
        } catch (Exception ex) {
            throwBodyException(ex);
        }

        Request request = this.buildRequestWithAuth(builder(settings.getUrl() + baseExtUrl + "raw/" + entityType + "/" + entityId)
                .addHeader("Accept", "application/json, text/plain, */*")
                .put(body));
        
        Response response = executeRequest(request);

        if (response != null) {
            response.close();
        }
    }

    /**
     * Search Iuclid entity
     * 
     * @param entityType
     *            Iuclid entity type
     * @param attributes
     *            Attributes to search for (one and only match expected)
     * @return one and only found match
     * @throws IuclidClientException
     */
    public JsonNode searchEntity(IuclidEntityType entityType, IuclidSearchAttribute[] attributes) throws IuclidClientException {
        // A limit of two is enough to detect ambiguity. No match returns null, one match returns
        // it, and two throw the unchecked IllegalArgumentException.
        List<JsonNode> entities = searchEntities(entityType, attributes, 2);

        if (entities.size() == 0)
            return null;
        else if (entities.size() == 1)
            return entities.get(0);

        throw new IllegalArgumentException("Multiple entities found");
    }

    /**
     * Search Iuclid entities
     * 
     * @param entityType
     *            Iuclid entity type
     * @param attributes
     *            Attributes to search for
     * @return All found matches
     * @throws IuclidClientException
     */
    public List<JsonNode> searchEntities(IuclidEntityType entityType, IuclidSearchAttribute[] attributes) throws IuclidClientException {
       // A limit of -1 asks the server for all matches.
       return searchEntities(entityType, attributes, -1);
    }

    /**
     * Search Iuclid entities
     * 
     * @param entityType
     *            Iuclid entity type
     * @param attributes
     *            Attributes to search for
     * @param limit
     *            Amount of results to pick
     * @return Picked results
     * @throws IuclidClientException
     */
    public List<JsonNode> searchEntities(IuclidEntityType entityType, IuclidSearchAttribute[] attributes, int limit) throws IuclidClientException {
        IuclidCollection<Object> collection = searchEntitiesRaw(entityType, attributes, limit);

        // Each raw representation is converted to a JsonNode tree; the URIs of the collection
        // entries are not kept.
        return collection.getResults().stream()
            .map(ice -> objectMapper.convertValue(ice.getRepresentation(), JsonNode.class))
            .toList();
    }

    /**
     * Search Iuclid entities
     * 
     * @param entityType
     *            Iuclid entity type
     * @param attributes
     *            Attributes to search for
     * @param limit
     *            Amount of results to pick
     * @return Picked results
     * @throws IuclidClientException
     */
    public IuclidCollection<Object> searchEntitiesRaw(IuclidEntityType entityType, IuclidSearchAttribute[] attributes, int limit) throws IuclidClientException {
        String queryType = null;
        // Each entity type maps to its own query path. TEST_MATERIAL_INFORMATION and all types not
        // listed use the generic byName query.
        switch(entityType){
            case CONTACT:
            queryType = "byContact";
            break;
            case LEGAL_ENTITY:
            queryType = "byLegalEntity";
            break;
            case SITE:
            queryType = "bySite";
            break;
            case ANNOTATION:
            queryType = "byAnnotation";
            break;
            case REFERENCE_SUBSTANCE:
            queryType = "byReferenceSubstance";
            break;
            case LITERATURE:
            queryType = "byLiterature";
            break;
            case TEST_MATERIAL_INFORMATION:
            queryType = "byName";
            break;
            case SUBSTANCE:
            queryType = "bySubstance";
            break;
            case MIXTURE:
            queryType = "byMixture";
            break;
            case TEMPLATE:
            queryType = "byTemplate";
            break;
            default:
            queryType = "byName";
            break;
         }

        HttpUrl.Builder urlBuilder = this.parseUrl(settings.getUrl() + baseExtUrl + "query/iuclid6/" + queryType
                ).newBuilder()
                .addQueryParameter("l", String.valueOf(limit))
                .addQueryParameter("formatter", "iuclid6.DocumentSecuredRepresentation");
        // A null attribute array, or null elements in it, are skipped, so the query then has only
        // limit and formatter.
        if (attributes != null) {
            for (IuclidSearchAttribute attribute : attributes) {
                if (attribute != null)
                    urlBuilder = urlBuilder.addQueryParameter(attribute.getAttribute(), attribute.getValue());
            }
        }
        HttpUrl url = urlBuilder.build();
        Request request = this.buildRequestWithAuth(builder(url)
                .addHeader("Accept", "application/vnd.iuclid6.ext+json;type=iuclid6.DocumentSecuredRepresentation"));

        IuclidCollection<Object> collection = null;
        try (Response response = executeRequest(request)) {
            String responseStr = response.body().string();
            
            collection = objectMapper.readValue(responseStr,
                    new TypeReference<IuclidCollection<Object>>() {});
        } catch (IuclidClientException ex) {
            throw ex;
        } catch (Exception ex) {
            throwValueException(ex);
        }

        return collection;
    }

    /**
     * Retrieve entity by uuid
     * 
     * @param entityType
     *            Iuclid entity type
     * @param id
     *            Entity uuid
     * @return JSON as string
     * @throws IuclidClientException
     */
    public String getEntityById(String entityType, String id) throws IuclidClientException {
        // The type is taken as a plain string and "/0" is stripped from the id. The raw envelope
        // text is returned without running the interceptor.
        HttpUrl url = this.parseUrl(settings.getUrl() + baseExtUrl + "raw/" + entityType + "/" + id.replace("/0", "")
                ).newBuilder().build();
        Request request = this.buildRequestWithAuth(builder(url)
                .addHeader("Accept", "application/vnd.iuclid6.ext+json;type=iuclid6.Document"));
        
        try (Response response = executeRequest(request)) {
            String responseStr = response.body().string();
            
            return responseStr;
        } catch (IuclidClientException ex) {
            throw ex;
        } catch (Exception ex) {
            throwValueException(ex);
        }
        
        return null;
    }

    /**
     * Search uuid by typed identifier
     * 
     * @param entityType
     *            Iuclid entity type
     * @param identifier
     *            identifier, e.g. for REFERENCE_SUBSTANCE CAS-number
     * @return uuid as string
     * @throws IuclidClientException
     * @throws JsonProcessingException
     */
    public String getEntityIdByTypedIdentifier(String entityType, String identifier) throws IuclidClientException, JsonProcessingException {
        String queryType = "byName";
        List<IuclidSearchAttribute> searchAttributes = new ArrayList<>();
        List<IuclidSearchAttribute> typedAttributes = new ArrayList<IuclidSearchAttribute>();

        IuclidEntityType iuclidEntityTyped = null;
        // Names that are not IuclidEntityType constants make valueOf throw and are treated as
        // unknown, falling back to the generic name search. A null type still throws
        // NullPointerException from valueOf.
        try {
            iuclidEntityTyped = IuclidEntityType.valueOf(entityType);
        } catch (IllegalArgumentException e) {}

        // unknown entity types fall back to the generic name search below
        if (iuclidEntityTyped != null) {
            switch(iuclidEntityTyped){
                case CONTACT:
                queryType = "byContact";
                typedAttributes.add(new IuclidSearchAttribute("contact.last_name", identifier, true));
                break;
                case LEGAL_ENTITY:
                queryType = "byLegalEntity";
                searchAttributes.add(new IuclidSearchAttribute("doc.type", entityType));
                typedAttributes.add(new IuclidSearchAttribute("le.name", identifier, true));
                break;
                case REFERENCE_SUBSTANCE:
                queryType = "byReferenceSubstance";
                searchAttributes.add(new IuclidSearchAttribute("doc.type", entityType));
                typedAttributes.add(new IuclidSearchAttribute("ref_sub.cas_number", identifier, true));
                typedAttributes.add(new IuclidSearchAttribute("ref_sub.name", identifier, true));
                break;
                case LITERATURE:
                queryType = "byLiterature";
                typedAttributes.add(new IuclidSearchAttribute("lit.owner_study_no", identifier, true));
                typedAttributes.add(new IuclidSearchAttribute("lit.title", identifier, true));
                break;
                case SUBSTANCE:
                queryType = "bySubstance";
                searchAttributes.add(new IuclidSearchAttribute("doc.type", entityType));
                typedAttributes.add(new IuclidSearchAttribute("sub.chemical", identifier, true));
                break;
                case MIXTURE:
                queryType = "byMixture";
                searchAttributes.add(new IuclidSearchAttribute("doc.type", entityType));
                typedAttributes.add(new IuclidSearchAttribute("mix.name", identifier, true));
                break;
                case TEMPLATE:
                queryType = "byTemplate";
                typedAttributes.add(new IuclidSearchAttribute("doc.name", identifier, true));
              break;
              default:
              queryType = "byName";
              break;
            }
        }
        // The fallback applies when the switch added nothing, i.e. unknown types and enum
        // constants handled by the default branch. CONTACT, LITERATURE and TEMPLATE add only typed
        // attributes, so no doc.type filter is sent for them.
        if (searchAttributes.size() == 0 && typedAttributes.size() == 0) {
            searchAttributes.add(new IuclidSearchAttribute("doc.type", entityType));
            typedAttributes.add(new IuclidSearchAttribute("doc.name", identifier, true));
        }
        // Each typed attribute is tried in its own request with the shared attributes added, and
        // the first hit wins. For a reference substance, the CAS number is tried before the name,
        // so a CAS match takes precedence.
        for (IuclidSearchAttribute typedAttribute : typedAttributes) {
            List<IuclidSearchAttribute> attributes = new ArrayList<>();
            attributes.addAll(searchAttributes);
            attributes.add(typedAttribute);
            String entityId = getEntityIdByTypedSearch(queryType, attributes);
            if (entityId != null)
                return entityId;
        }

        return null;
    }


    /**
     * Search uuid by typed search
     * 
     * @param queryType
     *            Iuclid search query type as path parameter
     * @param searchAttributes
     *            list of {@link IuclidSearchAttribute} as search properties
     * @return uuid as string
     * @throws IuclidClientException
     * @throws JsonProcessingException
     */
    public String getEntityIdByTypedSearch(String queryType, List<IuclidSearchAttribute> searchAttributes) throws IuclidClientException, JsonProcessingException {
        HttpUrl.Builder builder =  this.parseUrl(settings.getUrl() + baseExtUrl + "query/iuclid6/" + queryType
                ).newBuilder();
        // Only the first hit is requested; more matches on the server are not detected here.
        builder = builder.addQueryParameter("l", "1");
        for (IuclidSearchAttribute attribute : searchAttributes) 
            builder = builder.addQueryParameter(attribute.getAttribute(), attribute.getValue());

        HttpUrl url = builder.build();
        Request request = this.buildRequestWithAuth(builder(url)
                .addHeader("Accept", "application/vnd.iuclid6.ext+json;type=iuclid6.Document"));
        
        IuclidCollection<Object> collection = null;
        try (Response response = executeRequest(request)) {
            String responseStr = response.body().string();
            
            collection = objectMapper.readValue(responseStr,
                    new TypeReference<IuclidCollection<Object>>() {});
        } catch (IuclidClientException ex) {
            throw ex;
        } catch (Exception ex) {
            throwValueException(ex);
        }

        try {
            // No match gives null; otherwise the id is taken from the URI of the first result.
            if (collection.getTotalCount() <= 0)
                return null;

            String uri = collection.getResults().get(0).getUri();
            return IdHelper.getIdFromUri(uri);
        } catch (Exception e) {
                // Only the message of the caught exception is passed on.
                throwValueException(e.getMessage());
        }

        return null;
    }

    /**
     * Search uuid by name
     * 
     * @param entityType
     *            Iuclid entity type
     * @param name
     *            name
     * @return uuid as string
     * @throws IuclidClientException
     * @throws JsonProcessingException
     */
    public String getEntityIdByName(String entityType, String name) throws IuclidClientException, JsonProcessingException {
        HttpUrl url = this.parseUrl(settings.getUrl() + baseExtUrl + "query/iuclid6/byName"
                ).newBuilder().addQueryParameter("l", "1")
                .addQueryParameter("doc.type", entityType)
                .addQueryParameter("doc.name", name)
                .build();
        Request request = this.buildRequestWithAuth(builder(url)
                .addHeader("Accept", "application/vnd.iuclid6.ext+json;type=iuclid6.Document"));
        
        IuclidCollection<Object> collection = null;
        try (Response response = executeRequest(request)) {
            String responseStr = response.body().string();
            
            collection = objectMapper.readValue(responseStr,
                    new TypeReference<IuclidCollection<Object>>() {});
        } catch (IuclidClientException ex) {
            throw ex;
        } catch (Exception ex) {
            throwValueException(ex);
        }

        try {
            if (collection.getTotalCount() <= 0)
                return null;

            String uri = collection.getResults().get(0).getUri();
            return IdHelper.getIdFromUri(uri);
        } catch (Exception e) {
            throwValueException(e.getMessage());
        }

        return null;
    }

    /**
     * Get attachment header information
     * @param attId Uuid of attachment to retrieve
     * @return attachment header information {@link AttachmentInfo}
     * @throws IuclidClientException
     */
    public AttachmentInfo getAttachmentInfo(String attId) throws IuclidClientException {
        // HEAD fetches only headers, no content. The URL uses the id without "/0", while the
        // returned key keeps the id exactly as passed.
        Request request = this.buildRequestWithAuth(builder(settings.getUrl() + baseExtUrl + "raw/attachment/" + attId.replace("/0", ""))
                .addHeader("Accept", "application/json")
                .head());
        
        try (Response response = executeRequest(request)) {
            // Set uuid, checksum, content-type & name of attachment
            AttachmentInfo info = new AttachmentInfo();
            info.setKey(attId);
            info.setMd5(response.header("Content-MD5"));
            info.setMimeType(response.header("Content-Type"));
            info.setName(getAttachmentFilename(response.header("Content-Disposition")));
            
            return info;
        }
    }

    /**
     * Get attachment header information for multiple attachments
     * @param attachments Collection of uuid of attachment to retrieve
     * @return attachment header information {@link AttachmentInfo}
     * @throws IuclidClientException
     */
    public Map<String, AttachmentInfo> getAttachmentInfos(Collection<String> attachments) throws IuclidClientException {
        Map<String, AttachmentInfo> attachmentInfos = new HashMap<>();

        if (attachments != null) {
            for (String attId : attachments) {
                // One HEAD request per id. A null collection gives an empty map, and a repeated id
                // is requested again and overwrites its earlier entry.
                attachmentInfos.put(attId, getAttachmentInfo(attId));
            }
        }

        return attachmentInfos;
    }

    /**
     * Extract the UTF-8 encoded filename from a Content-Disposition header
     * 
     * @param contentDisposition Content-Disposition header value
     * @return decoded filename, the raw name if decoding fails, or null if none found
     */
    public String getAttachmentFilename(String contentDisposition) {
        if (StringUtils.isEmpty(contentDisposition))
            return null;

        // Only the extended form filename*=utf-8''... or UTF-8'' is recognised, with optional
        // quotes. A plain filename= parameter yields null. For example,
        // filename*=UTF-8''my%20file.pdf gives "my file.pdf".
        Pattern regex = Pattern.compile("filename\\*=(utf|UTF)-8''\"?(?<name>[^\"]*)\"?");
        Matcher matcher = regex.matcher(contentDisposition);
        if (matcher.find()) {
            String name = matcher.group("name");

            try {
                // URLDecoder also turns "+" into a space, e.g. "a+b.pdf" becomes "a b.pdf". If
                // decoding throws, the undecoded name is returned.
                return URLDecoder.decode(name, "UTF-8");
            } catch (Exception ex) {
            }
            
            return name;
        }

        return null;
    }

    /**
     * Get attachment
     * @param attId Uuid of attachment to retrieve
     * @return attachment as stream
     * @throws IuclidClientException
     */
    public Response getAttachment(String attId) throws IuclidClientException {
        // The response is returned open, and its body is the attachment stream; the caller must
        // close it. Unlike getAttachmentInfo, the id goes into the path unchanged.
        Request request = this.buildRequestWithAuth(builder(settings.getUrl() + baseExtUrl + "raw/attachment/" + attId)
                .addHeader("Accept", "application/json, text/plain, */*")
                .get());

        return executeRequest(request);
    }

    /**
     * Create attachment
     * @param info Information about attachment
     * @param data Stream of attachment
     * @param url Iuclid server endpoint url
     * @param authorization Authorization string
     * @param callback Callback receiving the created attachment
     */
    public void createAttachment(AttachmentUploadInfo info, InputStream data, String url, String authorization, AttachmentUploadCallback callback) throws IuclidClientException {
        // The body streams the caller's InputStream. contentLength comes from info.getSize, so it
        // must equal the number of bytes the stream yields.
        RequestBody body = new RequestBody() {
            public MediaType contentType() {
                return MediaType.parse(info.getMimeType());
            }

            public long contentLength() throws IOException {
                return info.getSize();
            }

            public void writeTo(BufferedSink sink) throws IOException {
                // The stream is closed once copying ends, so this body can be written only once.
                // Every 4096-byte chunk is flushed as it is written.
                try (InputStream stream = data) {
                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    while ((bytesRead = stream.read(buffer)) != -1) {
                        sink.write(buffer, 0, bytesRead);
                        sink.flush();
                    }
                } catch (Exception ex) {
                    throw ex instanceof IOException ? (IOException) ex : new IOException(ex);
                }
            }
        };
        
        // Encoded in the same form the filename* header expects, e.g. "my file.pdf" becomes
        // "my%20file.pdf".
        String filename = encodeFilename(info.getName());
        // The endpoint URL and authorization come from the arguments, not from settings, so
        // uploads can target a different instance than this client is configured for.
        Request request = this.buildRequestWithAuth(authorization,
                builder(url + baseExtUrl + "raw/attachment")
                .addHeader("Accept", "application/json")
                .addHeader("Content-Disposition", "attachment;filename*=utf-8''" + filename)
                .post(body));
        
        try (Response response = executeRequest(request)) {
            // The callback runs only when the response has a body; otherwise the upload completes
            // without notifying it.
            if (response.body() != null) {
                String responseStr = response.body().string();
                
                Attachment attachment = objectMapper.readValue(responseStr, Attachment.class);
                callback.onFinish(attachment);
            }
        } catch (IuclidClientException ex) {
            throw ex;
        } catch (Exception ex) {
            throwValueException(ex);
        }
    }
    
    /**
     * Create attachment
     * @param filePath Path to file to attach
     * @return created attachment
     */
    public Attachment createAttachment(Path filePath) throws IuclidClientException {
        if (filePath == null) {
            throw new IllegalArgumentException("Path to attachment file is null");
        }
        // Path checks throw the unchecked IllegalArgumentException before any request is made.
        if (!Files.exists(filePath)) {
            throw new IllegalArgumentException("Attachment file does not exist: " + filePath.toString());
        }

        RequestBody body = null;
        try {
            // The file is always sent as application/pdf, whatever its actual type.
            body = RequestBodyUtil.create(MediaType.get("application/pdf"), new FileInputStream(filePath.toFile()));
        } catch (Exception ex) {
            throwBodyException(ex);
        }

        String filename = encodeFilename(filePath.getFileName().toString());
        Request request = this.buildRequestWithAuth(builder(settings.getUrl() + baseExtUrl + "raw/attachment")
                .addHeader("Accept", "application/json")
                .addHeader("Content-Disposition", "attachment;filename*=utf-8''" + filename)
                .addHeader("Content-Type", "application/pdf")
                .post(body));

        Attachment createdAtt = null;
        try (Response response = executeRequest(request)) {
            String responseStr = response.body().string();
            
            createdAtt = objectMapper.readValue(responseStr, Attachment.class);
        } catch (IuclidClientException ex) {
            throw ex;
        } catch (Exception ex) {
            throwValueException(ex);
        }

        if (createdAtt.getUuid() == null)
            throwValueException("Created Attachment has no valid UUUID");

        return createdAtt;
    }
    
    /**
     * Delete entity
     * @param entityType
     *            Iuclid entity type
     * @param id
     *            entity uuid
     */
    public void deleteEntity(IuclidEntityType entityType, String id) throws IuclidClientException {
        deleteEntity(entityType.toString(), id);
    }

    /**
     * Delete entity
     * @param entityType
     *            Iuclid entity type
     * @param id
     *            entity uuid
     */
    public void deleteEntity(String entityType, String id) throws IuclidClientException {
        Request request = this.buildRequestWithAuth(builder(settings.getUrl() + baseExtUrl + "raw/"
                + entityType + "/" + id
                ).addHeader("Accept", "application/json, text/plain, */*")
                .delete());
        
        Response response = executeRequest(request);

        if (response != null) {
            response.close();
        }
    }

    /**
     * Delete document
     * @param entityType
     *            Iuclid entity type
     * @param entityId
     *            Entity uuid
     * @param docType document type as ISDO token
     * @param docId document uuid
     */
    public void deleteEntityDocument(IuclidEntityType entityType, String entityId, String docType, String docId) throws IuclidClientException {
        deleteEntityDocument(entityType.toString(), entityId, docType, docId);
    }

    /**
     * Delete document
     * @param entityType
     *            Iuclid entity type
     * @param entityId
     *            Entity uuid
     * @param docType document type as ISDO token
     * @param docId document uuid
     */
    public void deleteEntityDocument(String entityType, String entityId, String docType, String docId) throws IuclidClientException {
        Request request = this.buildRequestWithAuth(builder(settings.getUrl() + baseExtUrl + "raw/"
                + entityType + "/" + entityId
                + "/document/" + docType + "/" + docId
                ).addHeader("Accept", "application/json, text/plain, */*")
                .delete());
        
        Response response = executeRequest(request);

        if (response != null) {
            response.close();
        }
    }

    /**
     * Delete multiple entities of one type
     * @param entityType Iuclid entity type
     * @param ids entity uuids
     */
    public void deleteEntities(IuclidEntityType entityType, List<String> ids) throws IuclidClientException {
        // Deletions run one after another; an exception from one id ends the loop and leaves the
        // remaining ids untouched.
        for (String id : ids) {
            deleteEntity(entityType, id);
        }
    }

    /**
     * Delete all uuids from Iuclid to which IIP-demo-mode-annotation is linked
     * @return List<DeleteDescription>
     * @throws IuclidClientException
     */
    public List<DeleteDescription> deleteAllByAnnotationsDemoMode() throws IuclidClientException {
        // collect list of all linked documents to annotations
        List<DocumentRepresentation> deletable = searchByAnnotations(getOrCreateAnnotationsDemoMode());

        List<DeleteDescription> deleted = new ArrayList<>();

        // delete dependencies in order; failed deletion ends in DeleteDescription with error-text

        // 1. record types
        List<String> docRecordTypes = Arrays.asList(
            new String[] {
                IuclidEntityType.ENDPOINT_STUDY_RECORD.toString(),
                IuclidEntityType.FIXED_RECORD.toString(),
                IuclidEntityType.FLEXIBLE_RECORD.toString()
            });
        // 2. summary types
        List<String> docSummaryTypes = Arrays.asList(
            new String[] {
                IuclidEntityType.ENDPOINT_SUMMARY.toString(),
                IuclidEntityType.FLEXIBLE_SUMMARY.toString()
            });
        // 3. parent type substance & mixture
        List<String> docParentTypes = Arrays.asList(
            new String[] {
                IuclidEntityType.SUBSTANCE.toString(),
                IuclidEntityType.MIXTURE.toString()
            });
        // 4. inventory types
        List<String> docInventoryTypes = Arrays.asList(
            new String[] {
                IuclidEntityType.LITERATURE.toString(),
                IuclidEntityType.REFERENCE_SUBSTANCE.toString(),
                IuclidEntityType.TEST_MATERIAL_INFORMATION.toString(),
                IuclidEntityType.TEMPLATE.toString()
            });
        // Deletion order is records, then summaries, then substances and mixtures, then inventory
        // entities, so children go before the entities they hang under. The type is the definition
        // part before the first dot. Linked items whose type is in none of the four lists are left
        // in place.
        List<DocumentRepresentation> orderedDeletables = new ArrayList<>();
        orderedDeletables.addAll(deletable.stream()
                .filter(d -> docRecordTypes.contains(d.getDefinition().split("\\.")[0]))
                .collect(Collectors.toList())
        );
        orderedDeletables.addAll(deletable.stream()
                .filter(d -> docSummaryTypes.contains(d.getDefinition().split("\\.")[0]))
                .collect(Collectors.toList())
        );
        orderedDeletables.addAll(deletable.stream()
                .filter(d -> docParentTypes.contains(d.getDefinition().split("\\.")[0]))
                .collect(Collectors.toList())
        );
        orderedDeletables.addAll(deletable.stream()
                .filter(d -> docInventoryTypes.contains(d.getDefinition().split("\\.")[0]))
                .collect(Collectors.toList())
        );

        for (DocumentRepresentation dr : orderedDeletables) {
            DeleteDescription delDesc = new DeleteDescription(dr.getDefinition(), dr.getId(), dr.getName());
            try {
                // Documents that carry a parent are removed through the document endpoint of that
                // parent; everything else is removed as a top-level entity.
                if (dr.getParentDocumentRepresentation() != null) {
                    deleteEntityDocument(dr.getParentDocumentRepresentation().getDefinition(), dr.getParentDocumentRepresentation().getId(),
                        dr.getDefinition(), dr.getId());
                } else { // already referencing parent entity (substance & mixture)
                    deleteEntity(dr.getDefinition(), dr.getId());
                }
            } catch (Exception ex) {
                // A failed deletion is recorded in its DeleteDescription and the loop continues,
                // so one failure does not stop the rest. The returned list has one entry per
                // attempted item.
                delDesc.setError(ex.getMessage());
            }
            deleted.add(delDesc);
        }

        return deleted;
    }

    /**
     * Search Iuclid uuids by linked annotation
     * 
     * @param annotationId
     *            Annotation uuid
     * @return Linked uuids
     * @throws IuclidClientException
     */
    public List<DocumentRepresentation> searchByAnnotation(String annotationId) throws IuclidClientException {
        return searchByAnnotations(Arrays.asList(annotationId));
    }

    /**
     * Search Iuclid uuids by linked annotation
     * @param annotationIds
     *            List of one or multiple annotation uuids
     * @return Documents linked to any of the annotations
     * @throws IuclidClientException
     */
    public List<DocumentRepresentation> searchByAnnotations(List<String> annotationIds) throws IuclidClientException {
        List<DocumentRepresentation> referencesToDelete = new ArrayList<>();

        // Results from all annotations are concatenated without removing duplicates, so an item
        // linked from two annotations appears twice.
        for (String annotationId : annotationIds) {
            referencesToDelete.addAll(getLinkedToAnnotation(annotationId));
        }

        return referencesToDelete;
    }

    /**
     * Get attached usages by annotation id
     * 
     * @param annotationId
     *            annotaton uuid
     * @return linked usages
     * @throws IuclidClientException
     */
    public List<DocumentRepresentation> getLinkedToAnnotation(String annotationId) throws IuclidClientException {
        HttpUrl url = this.parseUrl(settings.getUrl() + baseExtUrl + "raw/ANNOTATION/" + annotationId + "/links/annotates"
                ).newBuilder().addQueryParameter("l", "-1")
                .addQueryParameter("formatter", "iuclid6.DocumentSecuredRepresentation")
                .build();
        Request request = this.buildRequestWithAuth(builder(url)
                .addHeader("Accept", "application/vnd.iuclid6.ext+json;type=iuclid6.DocumentSecuredRepresentation")
                .get());

        IuclidCollection<DocumentRepresentation> collection = null;
        try (Response response = executeRequest(request)) {
            String responseStr = response.body().string();
            
            collection = objectMapper.readValue(responseStr,
                    new TypeReference<IuclidCollection<DocumentRepresentation>>() {});
        } catch (IuclidClientException ex) {
            throw ex;
        } catch (Exception ex) {
            throwValueException(ex);
        }

        return collection.getResults().stream()
                .map(ice -> ice.getRepresentation())
                .collect(Collectors.toList());
    }

    /**
     * Request document definition as ISDO-token on related JAVA-class mapping
     * @return All document definitions of IUC6 within hand-over format
     * @throws IuclidClientException
     */
    public List<DocumentDefinition> getItemDocuments() throws IuclidClientException {
        HttpUrl url = this.parseUrl(settings.getUrl() + baseExtUrl + "definition/documents"
                ).newBuilder().addQueryParameter("formatter", "iuclid6.Definition")
                .build();
        Request request = this.buildRequest(builder(url)
                .addHeader("Accept", "application/vnd.iuclid6.ext+json;type=iuclid6.Definition")
                .get());
        
        IuclidCollection<DocumentDefinition> collection = null;
        try (Response response =  executeRequest(request, IuclidClientTimeoutType.DEFINITION)) {
            collection = objectMapper.readValue(response.body().charStream(),
                    new TypeReference<IuclidCollection<DocumentDefinition>>() {});
        } catch (IuclidClientException ex) {
            throw ex;
        } catch (Exception ex) {
            throwValueException(ex);
        }

        return collection.getResults().stream()
                .map(ice -> ice.getRepresentation())
                .collect(Collectors.toList());
    }

    /**
     * Get definition of specific document type
     * @see #getItemDocuments()
     * to retrieve all supported document types as ISDO-token
     * @param entityType document type as ISDO token
     * @return populated document definition JSON string
     * @throws IuclidClientException
     */
    public String getItemDefinition(String entityType) throws IuclidClientException {
        Request request = this.buildRequest(builder(settings.getUrl() + baseExtUrl + "definition/document/" + entityType.toString()
                )
                .addHeader("Accept", "application/vnd.iuclid6.ext+json;type=iuclid6.Definition")
                .get());

        try (Response response = executeRequest(request, IuclidClientTimeoutType.DEFINITION)) {
            return response.body().string();
        } catch (IuclidClientException ex) {
            throw ex;
        } catch (Exception ex) {
            throwValueException(ex);
        }

        return null;
    }

    /**
     * Get phrases of a specific phrase group
     * @param phrasegroup phrase group name
     * @return Iuclid defined phrases settable for specific translatable fields
     */
    public Set<PhraseGroupElem> getPhrases(String phrasegroup) throws IuclidClientException {
        // query phrase groups, cached per group name
        if (phraseGroupCache.containsKey(phrasegroup)) {
            return phraseGroupCache.get(phrasegroup);
        }

        Request request = this.buildRequest(builder(settings.getUrl() + baseExtUrl + "definition/phrasegroup/" + phrasegroup + "/phrases"
                )
                .get());
        
        try (Response response =  executeRequest(request, IuclidClientTimeoutType.DEFINITION)) {
            Set<PhraseGroupElem> phrasegroups = objectMapper.readValue(response.body().charStream(),
                    new TypeReference<Set<PhraseGroupElem>>() {});
            phraseGroupCache.put(phrasegroup, phrasegroups);

            return phrasegroups;
        } catch (IuclidClientException ex) {
            throw ex;
        } catch (Exception ex) {
            throwValueException(ex);
        }
        
        return null;
    }

    /**
     * Search for annotations whose "Authority" is "Information Integration Platform", "DEMO MODE". if does not exist create it
     * @return uuids of the demo mode annotations
     * @throws IuclidClientException
     */
    public List<String> getOrCreateAnnotationsDemoMode() throws IuclidClientException {
        // Any annotation with this authority counts as a demo-mode annotation, regardless of its
        // name. All of them are returned, not only the first.
        List<JsonNode> demoModeAnnotations = searchEntities(
                IuclidEntityType.ANNOTATION,
                new IuclidSearchAttribute[] {
                        new IuclidSearchAttribute("annotation.authority", "Information Integration Platform")
                });

        if (demoModeAnnotations.size() > 0) {
            return demoModeAnnotations.stream()
                    .map(at -> at.get("key").asText().replaceAll("/.*", ""))
                    .collect(Collectors.toList());
        }

        JsonNode annotationJson = null;
        try {
            ObjectMapper om = new ObjectMapper();
            annotationJson = om.readTree("{"
                    + "\"AdminInfo\": {"
                        + "\"Name\": \"Created by Information Integration Platform - DEMO MODE - please do not delete\","
                        + "\"Authority\": \"Information Integration Platform\""
                    + "}"
                + "}");
        } catch (IOException ex) {
            throw new IuclidClientException("Cannot create annotation with IIP demo mode name & authority");
        }

        List<String> createdAnnotations = new ArrayList<>();
        // The entity name is passed as null; the visible name is set inside AdminInfo of the body
        // instead.
        createdAnnotations.add(createEntity(
                IuclidEntityType.ANNOTATION, 
                null, 
                annotationJson)
                .getId());

        return createdAnnotations;
    }

    /**
     * Link Iuclid document to annotation
     * @param annotationId Uuid of annotation
     * @param entityType
     *              Iuclid entity type
     * @param entityId
     *              Entity uuid
     * @param docType
     *              document ISDO token
     * @param docId
     *              document uuid
     * @throws IuclidClientException
     */
    public void linkAnnotationToDocument(String annotationId, IuclidEntityType entityType, String entityId, String docType, String docId) throws IuclidClientException {
        // Document links use the form iuclid6:/0/<entityType>/<entityId>/<docType>/<docId>.
        linkAnnotation(annotationId, "iuclid6:/0/" + entityType + "/" + entityId + "/" + docType + "/" + docId);
    }

    /**
     * Link Iuclid entity to annotation
     * @param annotationId Uuid of annotation
     * @param entityType
     *              Iuclid entity type
     * @param entityId
     *              Entity uuid
     * @throws IuclidClientException
     */
    public void linkAnnotationToEntity(String annotationId, IuclidEntityType entityType, String entityId) throws IuclidClientException {
        // Entity links use the form iuclid6:/0/<entityType>/<entityId>.
        linkAnnotation(annotationId, "iuclid6:/0/" + entityType + "/" + entityId);
    }

    /**
     * Link Iuclid entity or document to annotation
     * @param annotationId Uuid of annotation
     * @param iuc6Uri Iuclid link URI of the entity or document
     * @throws IuclidClientException
     */
    public void linkAnnotation(String annotationId, String iuc6Uri) throws IuclidClientException {
        RequestBody body = null;
        try {
            // The body is a JSON string value: the link URI wrapped in double quotes.
            body = RequestBody.create("\"" + iuc6Uri + "\"", MediaType.parse("application/json"));
        } catch (Exception ex) {
            throwBodyException(ex);
        }

        Request request = this.buildRequestWithAuth(builder(settings.getUrl() + baseExtUrl + "raw/ANNOTATION/" + annotationId + "/links/annotates"
                )
                .post(body));

        Response response = executeRequest(request);

        if (response != null) {
            response.close();
        }
    }

    /**
     * SOFT optimistic locking
     * 
     * @param cachedHeader
     * @param iuclidHeader
     */
    private void validateModifiedOnBeforeUpdate(DocumentHeader cachedHeader, DocumentHeader iuclidHeader) {
        // Soft optimistic locking: the check is skipped when no cached header or no cached
        // modifiedOn is given, so callers without a cache always write. Both timestamps must be
        // ISO-8601 with an offset, or OffsetDateTime.parse throws. Only a server time strictly
        // after the cached one is rejected. For example, cached 10:00:00Z against server 10:00:05Z
        // throws, while equal times pass.
        if (cachedHeader == null || StringUtils.isEmpty(cachedHeader.getModifiedOn()))
            return;

        OffsetDateTime cached = OffsetDateTime.parse(cachedHeader.getModifiedOn());
        OffsetDateTime iuclid = OffsetDateTime.parse(iuclidHeader.getModifiedOn());

        if (iuclid.isAfter(cached)) {
            // IuclidException is thrown without a throws clause here, so it is unchecked and
            // passes through the callers' IuclidClientException handling untouched.
            throw new IuclidException(IuclidError.IE_2400_DIRTY_WRITE);
        }
    }

    /**
     * Encode filename
     * 
     * @param filename Filename
     */
    private String encodeFilename(String filename) {
        try {
            // URLEncoder encodes a space as "+", which the filename* form does not use. It is
            // replaced by "%20" so the name decodes back to a space.
            filename = URLEncoder.encode(filename, "UTF-8").replace("+", "%20");

            return filename;
        } catch (Exception ex) {
            throw new IllegalArgumentException("Encoding attachment filename failed: " + filename);
        }
    }

    /**
     * Return Iuclid version
     * 
     * @return Iuclid version string
     */
    public String getVersion() {
        return this.version;
    }

    /**
     * Set Iuclid interceptor
     * 
     * @param interceptor Iuclid interceptor
     */
    public void setInterceptor(IuclidClientInterceptor interceptor) {
        // Passing null switches all interceptor hooks off.
        this.interceptor = interceptor;
    }

}
