/*
 * Runs IuclidClient data calls end to end against the server from the base class. The areas
 * covered are entity and document lifecycles with soft locking, searches and identifier lookups,
 * inventory lookups, and attachment upload and download. The tests also cover name lookups through
 * the web client, and annotation links followed by demo deletion. The helpers create substances
 * and reference substances from JSON bodies and return the bare uuid. Later calls take that uuid
 * either bare or with "/0" appended.
 */
package eu.gartario.esub.iuclid.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import eu.gartario.esub.iuclid.client.dto.AttachmentInfo;
import eu.gartario.esub.iuclid.client.dto.AttachmentUploadInfo;
import eu.gartario.esub.iuclid.client.dto.DeleteDescription;
import eu.gartario.esub.iuclid.client.dto.EntityDocumentHeader;
import eu.gartario.esub.iuclid.client.dto.EntityHeader;
import eu.gartario.esub.iuclid.client.entities.Attachment;
import eu.gartario.esub.iuclid.client.entities.DocumentEnvelope;
import eu.gartario.esub.iuclid.client.entities.DocumentHeader;
import eu.gartario.esub.iuclid.client.entities.DocumentRepresentation;
import eu.gartario.esub.iuclid.client.entities.IuclidEntityType;
import eu.gartario.esub.iuclid.exceptions.IuclidClientException;
import eu.gartario.esub.iuclid.exceptions.IuclidError;
import eu.gartario.esub.iuclid.exceptions.IuclidException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.OffsetDateTime;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Response;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IuclidClientDataTest extends StandInTestBase {

    /**
     * Full document type identifier. When read back through getEntityDocuments it is split at the
     * first dot into "ENDPOINT_STUDY_RECORD" and "Density".
     */
    static final String DENSITY = "ENDPOINT_STUDY_RECORD.Density";
    final ObjectMapper om = new ObjectMapper();

    /**
     * Turns a JSON literal into the ObjectNode body that the create and update calls take. Text
     * that is not a JSON object fails the cast.
     */
    ObjectNode json(String json) throws Exception {
        return (ObjectNode) om.readTree(json);
    }

    /**
     * Creates a substance with no parent and returns the bare uuid from the DocumentSource reply.
     * The name is spliced into the JSON text as given, so it must not contain quotes.
     */
    String substance(String name) throws Exception {
        return client.createEntity(IuclidEntityType.SUBSTANCE, null, json("{\"ChemicalName\":\"" + name + "\"}")).getId();
    }

    /**
     * Creates a reference substance whose name and CAS number feed the searches and identifier
     * lookups in the queries test.
     */
    String referenceSubstance(String name, String cas) throws Exception {
        return client.createEntity(IuclidEntityType.REFERENCE_SUBSTANCE, null, json(
                "{\"ReferenceSubstanceName\":\"" + name + "\",\"Inventory\":{\"CASNumber\":\"" + cas + "\"}}")).getId();
    }

    @Test
    void entityCreateReadUpdateDelete() throws Exception {
        String id = substance("Ethanol");
        String docId = client.createEntityDocument(IuclidEntityType.SUBSTANCE, id, DENSITY, "D1", json("{}")).getId();

        // The key form "uuid/0" is accepted, and the header's getId strips it back to the bare
        // uuid returned at creation.
        DocumentEnvelope env = client.getEntityEnvelope(IuclidEntityType.SUBSTANCE, id + "/0");
        assertEquals("Ethanol", env.getHeader().getName());
        assertEquals(id, env.getHeader().getId());
        assertEquals("Ethanol", om.readTree(client.getEntity(IuclidEntityType.SUBSTANCE, id)).get("ChemicalName").asText());
        assertTrue(client.existsByUuid(id + "/0"));

        // This header stays as the cached copy for soft locking, and its modifiedOn must be older
        // than the value after the update.
        DocumentHeader before = client.getEntityHeader(IuclidEntityType.SUBSTANCE, id);
        client.updateEntity(IuclidEntityType.SUBSTANCE, id, before, json("{\"ChemicalName\":\"Ethanol\",\"PublicName\":\"spirit\"}"));
        DocumentHeader after = client.getEntityHeader(IuclidEntityType.SUBSTANCE, id);
        // Both timestamps are parsed as ISO-8601 with offset before comparing, because plain
        // string order can be wrong when offsets differ.
        assertTrue(OffsetDateTime.parse(after.getModifiedOn()).isAfter(OffsetDateTime.parse(before.getModifiedOn())));
        assertEquals("spirit", om.readTree(client.getEntity(IuclidEntityType.SUBSTANCE, id)).get("PublicName").asText());

        // the cached header is now older than the stored one: soft locking refuses, force writes
        IuclidException dirty = assertThrows(IuclidException.class,
                () -> client.updateEntity(IuclidEntityType.SUBSTANCE, id, before, json("{\"ChemicalName\":\"x\"}")));
        // Reusing the stale header is refused with IE_2400_DIRTY_WRITE, because the stored
        // modifiedOn has moved past it.
        assertEquals(IuclidError.IE_2400_DIRTY_WRITE, dirty.getError());
        // The trailing true forces the write despite the stale header.
        client.updateEntity(IuclidEntityType.SUBSTANCE, id, before, json("{\"ChemicalName\":\"x\"}"), true);

        client.deleteEntity(IuclidEntityType.SUBSTANCE, id);
        assertFalse(client.existsByUuid(id));
        // Deleting the entity takes its document with it. getByUuid on the document id then
        // returns null instead of throwing.
        assertNull(client.getByUuid(docId));
    }

    @Test
    void documentCreateReadUpdateDelete() throws Exception {
        String id = substance("Water");
        String docId = client.createEntityDocument(IuclidEntityType.SUBSTANCE, id, DENSITY, "Density 1",
                json("{\"ResultsAndDiscussion\":{\"Temperature\":20}}")).getId();

        // The document is addressed by parent type, parent id, definition and key. The parent
        // getters go through parentDocumentRepresentation and give the bare parent uuid and
        // "SUBSTANCE".
        DocumentEnvelope env = client.getEntityDocumentEnvelope(IuclidEntityType.SUBSTANCE, id, DENSITY, docId + "/0");
        assertEquals("Density 1", env.getHeader().getName());
        assertEquals(id, env.getHeader().getParentId());
        assertEquals("SUBSTANCE", env.getHeader().getParentDefinition());
        // The envelope body is raw JSON text, and the JSON pointer reads the nested Temperature
        // value of 20.
        assertEquals(20, om.readTree(env.getBody()).at("/ResultsAndDiscussion/Temperature").asInt());

        // Listing by the parent's key form gives one header whose definition has been split at the
        // first dot into type and typeDetail.
        List<EntityDocumentHeader> docs = client.getEntityDocuments(IuclidEntityType.SUBSTANCE, id + "/0");
        assertEquals(1, docs.size());
        assertEquals("ENDPOINT_STUDY_RECORD", docs.get(0).getType());
        assertEquals("Density", docs.get(0).getTypeDetail());

        DocumentHeader cached = client.getEntityDocumentHeader(IuclidEntityType.SUBSTANCE, id, DENSITY, docId);
        // The update passes a new name together with the cached header, which is still current
        // here, so soft locking lets it through.
        client.updateEntityDocument(IuclidEntityType.SUBSTANCE, id, DENSITY, docId, "Density 2", cached,
                json("{\"ResultsAndDiscussion\":{\"Temperature\":25}}"));
        // Read back by the document's key, the new name "Density 2" and the body value 25 both
        // show.
        DocumentEnvelope byUuid = client.getByUuid(docId + "/0");
        assertEquals("Density 2", byUuid.getHeader().getName());
        assertEquals(25, om.readTree(byUuid.getBody()).at("/ResultsAndDiscussion/Temperature").asInt());

        client.deleteEntityDocument(IuclidEntityType.SUBSTANCE, id, DENSITY, docId);
        assertNull(client.getByUuid(docId));
        // After the document delete the parent's document list is empty, while the parent entity
        // itself still exists.
        assertTrue(client.getEntityDocuments(IuclidEntityType.SUBSTANCE, id).isEmpty());
        assertTrue(client.existsByUuid(id));
    }

    @Test
    void queries() throws Exception {
        String ethanol = referenceSubstance("Ethanol", "64-17-5");
        referenceSubstance("Ethane", "74-84-0");
        substance("Ethanol");

        // With the third argument true, "eth" matches both reference substances, Ethanol and
        // Ethane. The substance also named Ethanol is not counted, because it lies outside the
        // searched type.
        assertEquals(2, client.searchEntities(IuclidEntityType.REFERENCE_SUBSTANCE,
                new IuclidSearchAttribute[] { new IuclidSearchAttribute("ref_sub.name", "eth", true) }).size());
        // An empty value matches both reference substances. The limit 1 cuts the results to one
        // entry, while totalCount still reports 2 because it counts matches before the cut.
        var limited = client.searchEntitiesRaw(IuclidEntityType.REFERENCE_SUBSTANCE,
                new IuclidSearchAttribute[] { new IuclidSearchAttribute("ref_sub.name", "") }, 1);
        assertEquals(2, limited.getTotalCount());
        assertEquals(1, limited.getResults().size());
        // searchEntity refuses "eth*" with IllegalArgumentException. The quoted upper-case name
        // below yields a single node carrying casNumber.
        assertThrows(IllegalArgumentException.class, () -> client.searchEntity(IuclidEntityType.REFERENCE_SUBSTANCE,
                new IuclidSearchAttribute[] { new IuclidSearchAttribute("ref_sub.name", "eth*") }));
        JsonNode one = client.searchEntity(IuclidEntityType.REFERENCE_SUBSTANCE,
                new IuclidSearchAttribute[] { new IuclidSearchAttribute("ref_sub.name", "\"ETHANOL\"") });
        assertEquals("64-17-5", one.get("casNumber").asText());

        // A typed identifier lookup accepts either the CAS number or the quoted name and returns
        // the bare id. A name with no match gives null instead of an exception.
        assertEquals(ethanol, client.getEntityIdByTypedIdentifier("REFERENCE_SUBSTANCE", "64-17-5"));
        assertEquals(ethanol, client.getEntityIdByTypedIdentifier("REFERENCE_SUBSTANCE", "\"Ethanol\""));
        assertNull(client.getEntityIdByTypedIdentifier("REFERENCE_SUBSTANCE", "Propanol"));
        // The name lookup matches the lower-case "ethanol" against the stored "Ethanol".
        assertEquals(ethanol, client.getEntityIdByName("REFERENCE_SUBSTANCE", "ethanol"));

        // Lists every reference substance as an EntityHeader, with identifier filled from the CAS
        // number, as the anyMatch shows.
        List<EntityHeader> all = client.getAllEntitiesByType(IuclidEntityType.REFERENCE_SUBSTANCE);
        assertEquals(2, all.size());
        assertTrue(all.stream().anyMatch(h -> h.getId().equals(ethanol) && h.getIdentifier().equals("64-17-5")));

        // getHeaderByUuid on an entity gives the bare definition "SUBSTANCE", with no dot and no
        // type detail.
        assertEquals(IuclidEntityType.SUBSTANCE.toString(), client.getHeaderByUuid(substance("Methanol")).getDefinition());
    }

    @Test
    void inventory() throws Exception {
        // A single match gives JSON text with a name field. With the flag true the reply is a
        // plain string: "64-17-5@EC" gives "200-578-6@EC".
        assertEquals("ethanol", om.readTree(client.getInventory("ethanol")).get("name").asText());
        assertEquals("200-578-6@EC", client.getInventory("64-17-5@EC", true));
        // searchInventory with limit -1 and "*" returns all 3 entries, with either value of the
        // last flag.
        assertEquals(3, client.searchInventory(-1, "*", true).size());
        // getInventory needs exactly one match. "*" fails with a message starting "Multiple", and
        // an unknown name fails with one starting "No".
        assertTrue(assertThrows(IuclidClientException.class, () -> client.getInventory("*")).getMessage().startsWith("Multiple"));
        assertEquals(3, client.searchInventory(-1, "*", false).size()); // not the two entries cached for getInventory
        assertTrue(assertThrows(IuclidClientException.class, () -> client.getInventory("propanol")).getMessage().startsWith("No"));
    }

    @Test
    void attachmentUploadInfoAndDownload(@TempDir Path dir) throws Exception {
        byte[] data = "%PDF-1.4 stand-in".getBytes(StandardCharsets.UTF_8);
        // The file name holds a space and a plus, and the info call must report it unchanged.
        Path file = Files.write(dir.resolve("my report+1.pdf"), data);
        // Hex MD5 of the uploaded bytes, compared with the checksum that the server reports.
        String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));

        // Upload from a path. The reply's key then addresses the info call, and its uuid addresses
        // the download.
        Attachment att = client.createAttachment(file);
        assertEquals("application/pdf", att.getMediaType());

        AttachmentInfo info = client.getAttachmentInfo(att.getKey());
        assertEquals(md5, info.getMd5());
        assertEquals("my report+1.pdf", info.getName());
        assertEquals("application/pdf", info.getMimeType());
        // The raw OkHttp Response is closed by try-with-resources, because the caller owns its
        // body.
        try (Response response = client.getAttachment(att.getUuid())) {
            assertArrayEquals(data, response.body().bytes());
        }

        AttachmentUploadInfo upload = new AttachmentUploadInfo();
        upload.setName("notes.txt");
        upload.setMimeType("text/plain");
        // Size 5 is the byte length of "hello". AttachmentUploadInfo sends it as the upload's
        // Content-Length, so it must match the stream.
        upload.setSize(5);
        // The result arrives through a callback, so an AtomicReference captures it for the
        // asserts. A null uuid would mean the upload failed.
        AtomicReference<Attachment> uploaded = new AtomicReference<>();
        // The streamed overload takes the base URL and basic authorization as explicit arguments.
        client.createAttachment(upload, new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8)), url(),
                client.getSettings().getBasicAuthorization(), uploaded::set);
        String uuid = uploaded.get().getUuid();
        assertNotNull(uuid);
        // getAttachmentInfos takes a list of uuids and returns a map keyed by uuid.
        assertEquals("notes.txt", client.getAttachmentInfos(List.of(uuid)).get(uuid).getName());
    }

    @Test
    void webClientNamesAndWorkingContexts() throws Exception {
        String id = substance("Acetone");
        String docId = client.createEntityDocument(IuclidEntityType.SUBSTANCE, id, DENSITY, "D1", json("{}")).getId();
        // web() gives the IuclidWebClient used below for name and working-context lookups.
        IuclidWebClient web = client.web();

        assertEquals("Acetone", web.getEntityName("SUBSTANCE", id).getName());
        assertEquals("D1", web.getEntityDocumentName("SUBSTANCE", id, DENSITY, docId).getName());
        List<EntityDocumentHeader> entities = web.getEntitiesByNameIdentifiers(IuclidEntityType.SUBSTANCE);
        assertEquals(List.of("Acetone"), entities.stream().map(EntityDocumentHeader::getName).toList());
        // Documents listed by the parent's key form come back with the bare document id and the
        // split definition.
        List<EntityDocumentHeader> docs = web.getEntityDocumentsByNameIdentifiers(IuclidEntityType.SUBSTANCE, id + "/0");
        assertEquals(docId, docs.get(0).getId());
        assertEquals("Density", docs.get(0).getTypeDetail());
        // The working contexts of this substance are expected to be just "COMPLETE_SUBSTANCE".
        assertEquals(List.of("COMPLETE_SUBSTANCE"), web.getUserWorkingContexts(id));
    }

    @Test
    void annotationLinksAndDemoDelete() throws Exception {
        List<String> annotations = client.getOrCreateAnnotationsDemoMode();
        // A second call returns an equal list, so the demo annotations are reused instead of
        // created again.
        assertEquals(annotations, client.getOrCreateAnnotationsDemoMode());
        String annotation = annotations.get(0);

        String id = substance("Benzene");
        String docId = client.createEntityDocument(IuclidEntityType.SUBSTANCE, id, DENSITY, "D1", json("{}")).getId();
        // A substance left unlinked, which shows that the demo delete touches only items linked to
        // an annotation.
        String kept = substance("Toluene");
        client.linkAnnotationToEntity(annotation, IuclidEntityType.SUBSTANCE, id);
        client.linkAnnotationToDocument(annotation, IuclidEntityType.SUBSTANCE, id, DENSITY, docId);

        // The two links come back in link order: the entity first, then the document, whose parent
        // representation gives the substance's bare id.
        List<DocumentRepresentation> linked = client.getLinkedToAnnotation(annotation);
        assertEquals(2, linked.size());
        assertEquals(id, linked.get(1).getParentDocumentRepresentation().getId());

        // The demo delete removes the document before its parent substance, and each item has a
        // null error. The annotation and the unlinked Toluene remain, and the annotation's link
        // list is empty afterwards.
        List<DeleteDescription> deleted = client.deleteAllByAnnotationsDemoMode();
        assertEquals(List.of(DENSITY, "SUBSTANCE"), deleted.stream().map(DeleteDescription::getDefinition).toList());
        assertTrue(deleted.stream().allMatch(d -> d.getError() == null));
        assertFalse(client.existsByUuid(id));
        assertFalse(client.existsByUuid(docId));
        assertTrue(client.existsByUuid(kept));
        assertTrue(client.existsByUuid(annotation));
        assertTrue(client.getLinkedToAnnotation(annotation).isEmpty());
    }
}
