/*
 * Runs an ordered create, read, update and delete pass over substances and one Density document
 * through the program's REST paths. The tests share state through the static fields: the first
 * test stores the acetone substance's id, and the fourth stores the created document's id. Later
 * tests build their paths from these ids, so the tests only pass when run in their Order sequence.
 * The class-level Order value of 3 places it among the other ordered test classes.
 */
package eu.gartario.esub.iuclid.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Browse and edit: substances and one of their documents in the stand-in, through the program. */
@Order(3)
@TestMethodOrder(OrderAnnotation.class)
class EntityIT {

    /**
     * Document definition used in document paths and compared with the definition in the read
     * envelope. It is the creation request's type and typeDetail joined by a dot.
     */
    static final String DENSITY = "ENDPOINT_STUDY_RECORD.Density";
    static final E2eClient client = E2eClient.ready();
    /**
     * Set by createAndListSubstances. If a later test runs alone, it stays null and the paths
     * contain the text "null".
     */
    static String substanceId;
    /**
     * Set by createAndReadDocument. updateDocument and deleteDocument read it through
     * documentPath.
     */
    static String documentId;

    /**
     * Reads the header (element 0) of an envelope and cuts its key at the first slash. For
     * example, "abc/def" gives "abc", and a key with no slash is returned whole. ExportIT reuses
     * this helper.
     */
    static String id(JsonNode envelope) {
        return envelope.get(0).path("key").asText().replaceFirst("/.*", "");
    }

    static String documentPath() {
        return "iuclid/entity/SUBSTANCE/" + substanceId + "/document/" + DENSITY + "/" + documentId;
    }

    @Test
    @Order(1)
    void createAndListSubstances() {
        // Each POST answers an envelope whose element 1 is the body. The checks show that the
        // body's ChemicalName is filled from the requested name.
        JsonNode zinc = client.ok(client.post("iuclid/entity/SUBSTANCE", "{\"name\":\"Zinc oxide\"}"));
        JsonNode acetone = client.ok(client.post("iuclid/entity/SUBSTANCE", "{\"name\":\"acetone\"}"));
        assertEquals("Zinc oxide", zinc.get(1).path("ChemicalName").asText());
        substanceId = id(acetone);
        assertNotEquals(id(zinc), substanceId);

        List<String> names = new ArrayList<>();
        // Collects header names in the order the listing returns them.
        client.ok(client.get("iuclid/entity/SUBSTANCE")).path("headers").forEach(h -> names.add(h.path("name").asText()));
        // indexOf gives -1 for a missing name, so this fails if acetone is absent or if Zinc oxide
        // is absent. It also fails unless acetone is listed before Zinc oxide.
        assertTrue(names.indexOf("acetone") >= 0 && names.indexOf("acetone") < names.indexOf("Zinc oxide"), names.toString());
    }

    @Test
    @Order(2)
    void readSubstance() {
        JsonNode envelope = client.ok(client.get("iuclid/entity/SUBSTANCE/" + substanceId));
        assertEquals("acetone", envelope.get(0).path("name").asText());
        assertEquals("acetone", envelope.get(1).path("ChemicalName").asText());
        // The /name sub-path answers an object with just the name.
        assertEquals("acetone", client.ok(client.get("iuclid/entity/SUBSTANCE/" + substanceId + "/name")).path("name").asText());

        JsonNode documents = client.ok(client.get("iuclid/entity/SUBSTANCE/" + substanceId + "/document"));
        // The new substance has no documents yet, but the answer still carries working contexts.
        assertEquals(0, documents.path("headers").size());
        assertTrue(documents.path("workingContexts").toString().contains("COMPLETE"), documents.toString());
    }

    @Test
    @Order(3)
    void updateSubstance() {
        // The PUT sends back the same header and body that were read, with only PublicName set.
        JsonNode envelope = client.ok(client.get("iuclid/entity/SUBSTANCE/" + substanceId));
        ((ObjectNode) envelope.get(1)).put("PublicName", "propanone");
        String body = E2eClient.toJson(List.of(envelope.get(0), envelope.get(1)));
        JsonNode updated = client.ok(client.put("iuclid/entity/SUBSTANCE/" + substanceId, body));
        assertEquals("propanone", updated.get(1).path("PublicName").asText());
        // Reads the substance again, so the check covers the stored value and not just the PUT's
        // echo.
        assertEquals("propanone", client.ok(client.get("iuclid/entity/SUBSTANCE/" + substanceId)).get(1).path("PublicName").asText());
    }

    @Test
    @Order(4)
    void createAndReadDocument() {
        // type and typeDetail together produce the DENSITY definition checked below.
        JsonNode created = client.ok(client.post("iuclid/entity/SUBSTANCE/" + substanceId + "/document",
                "{\"type\":\"ENDPOINT_STUDY_RECORD\",\"typeDetail\":\"Density\",\"name\":\"Density at 20 C\"}"));
        documentId = id(created);

        JsonNode envelope = client.ok(client.get(documentPath()));
        assertEquals(DENSITY, envelope.get(0).path("definition").asText());
        assertEquals("Density at 20 C", client.ok(client.get(documentPath() + "/name")).path("name").asText());
        JsonNode headers = client.ok(client.get("iuclid/entity/SUBSTANCE/" + substanceId + "/document")).path("headers");
        assertEquals(1, headers.size());
        // The only listed header must carry the id taken from the create answer.
        assertEquals(documentId, headers.get(0).path("id").asText());
    }

    @Test
    @Order(5)
    void updateDocument() {
        JsonNode envelope = client.ok(client.get(documentPath()));
        ObjectNode body = (ObjectNode) envelope.get(1);
        // putObject replaces any existing ResultsAndDiscussion with a new object that holds only
        // MeasuredOn.
        body.putObject("ResultsAndDiscussion").put("MeasuredOn", "2024-03-01");
        // Rebuilds the [header, body] envelope array for the PUT.
        ArrayNode put = E2eClient.JSON.createArrayNode().add(envelope.get(0)).add(body);
        JsonNode updated = client.ok(client.put(documentPath(), put.toString()));
        assertEquals("2024-03-01", updated.get(1).path("ResultsAndDiscussion").path("MeasuredOn").asText(), updated.toString());
    }

    @Test
    @Order(6)
    void headerByUuid() {
        // The UUID lookup is checked only by text: the answer must contain the id and the
        // substance name somewhere.
        JsonNode header = client.ok(client.get("iuclid/uuid/" + substanceId));
        assertTrue(header.toString().contains(substanceId), header.toString());
        assertTrue(header.toString().contains("acetone"), header.toString());
    }

    @Test
    @Order(7)
    void deleteDocument() {
        // Delete answers 204, and the substance's document listing is empty again.
        assertEquals(204, client.delete(documentPath()).statusCode());
        assertEquals(0, client.ok(client.get("iuclid/entity/SUBSTANCE/" + substanceId + "/document")).path("headers").size());
    }
}
