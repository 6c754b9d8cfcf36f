/*
 * Checks the definition endpoints through the shared client: the density type definition, with a
 * name field placed first and the data-protection block nested under administrative data; a phrase
 * group; a description; and a 204 reply for an unknown type.
 */
package eu.gartario.esub.iuclid.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/** The intercepted definitions served from the cache. */
@Order(2)
class DefinitionIT {

    static final String DENSITY = "ENDPOINT_STUDY_RECORD.Density";
    final E2eClient client = E2eClient.ready();

    @Test
    void typeDefinitionIsIntercepted() {
        JsonNode def = client.ok(client.get("definition/" + DENSITY));
        assertEquals(DENSITY, def.path("identifier").asText());
        // The positions are fixed: index 0 of contents is the injected name, index 1 is
        // AdministrativeData, and its third child is the dataProtection block.
        assertEquals("name", def.path("contents").get(0).path("name").asText(), "injected name field");
        JsonNode admin = def.path("contents").get(1);
        assertEquals("AdministrativeData", admin.path("name").asText());
        JsonNode dataProtection = admin.path("contents").get(2);
        assertEquals("dataProtection", dataProtection.path("type").asText());
        assertEquals(3, dataProtection.path("contents").size(), "data-protection children");
    }

    @Test
    void phrasegroup() {
        JsonNode phrases = client.ok(client.get("definition/phrasegroup/PG_REL"));
        assertTrue(phrases.toString().contains("1 (reliable without restriction)"), phrases.toString());
    }

    @Test
    void description() {
        JsonNode help = client.ok(client.get("definition/description/" + DENSITY));
        assertTrue(help.toString().contains("Reliability of the study."), help.toString());
    }

    @Test
    void unknownTypeAnswersNoContent() {
        // The reply has no body, so the status is read directly instead of through ok.
        assertEquals(204, client.get("definition/ENDPOINT_STUDY_RECORD.Unknown").statusCode());
    }
}
