/*
 * Walks one client through the server's start-up steps in a fixed method order: a failed settings
 * test, a stored one, session and environment reads, a WebSocket ping, the definition-cache import
 * triggered by about, deleting that definition, and finally health. Later steps depend on earlier
 * ones. Health only succeeds once settings are stored, and cache messages arrive on the socket
 * opened before about.
 */
package eu.gartario.esub.iuclid.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Session and connection jobs, in the call order of a client (fresh server, empty definition cache). */
@Order(1)
@TestMethodOrder(OrderAnnotation.class)
class SessionIT {

    /**
     * Static so every test method reuses the same HTTP session and WebSocket, even though JUnit's
     * default lifecycle runs each method on a fresh instance.
     */
    static final E2eClient client = new E2eClient();

    @Test
    @Order(1)
    void settingsTestWithWrongPasswordFailsAndKeepsNoSettings() {
        HttpResponse<String> res = client.testSettings("wrong");
        assertTrue(res.statusCode() >= 400, res.body());
        // The JSON error body must report 401 in statusCode, while the HTTP status only needs to
        // be 4xx or 5xx.
        assertEquals(401, E2eClient.json(res.body()).path("statusCode").asInt(), res.body());
        // A failed test keeps no settings, so health still has nothing to connect with.
        assertTrue(client.get("iuclid/health").statusCode() >= 400, "health must fail without settings");
    }

    @Test
    @Order(2)
    void settingsTestStoresSettings() {
        JsonNode settings = client.ok(client.testSettings(E2eClient.PASSWORD));
        assertEquals(E2eClient.DATA_SERVER, settings.path("url").asText());
        assertEquals(E2eClient.USER, settings.path("username").asText());
    }

    @Test
    @Order(3)
    void sessionAndEnvironment() {
        JsonNode session = client.ok(client.get("application/session"));
        assertFalse(session.path("id").asText().isEmpty());
        // A second read must return an equal JSON node, showing the same session is reused.
        assertEquals(session, client.ok(client.get("application/session")), "same HTTP session");

        JsonNode env = client.ok(client.get("application/environment"));
        assertFalse(env.path("javaVersion").asText().isEmpty());
        assertTrue(env.path("importUploadEnabled").asBoolean());
        assertFalse(env.path("demoMode").asBoolean());
    }

    @Test
    @Order(4)
    void webSocketConnectAndPing() {
        String wsId = client.openWebSocket();
        assertFalse(wsId.isEmpty());
        client.send("{\"type\":\"PING\"}");
        JsonNode pong = client.nextMessage(10);
        assertNotNull(pong, "no PONG");
        assertEquals("PONG", pong.path("type").asText());
        // The PONG echoes, in its subtype, the WebSocket id returned by openWebSocket.
        assertEquals(wsId, pong.path("subtype").asText());
    }

    @Test
    @Order(5)
    void aboutImportsTheDefinitionCacheThenRestoresIt() {
        JsonNode about = client.ok(client.about());
        assertEquals(E2eClient.VERSION, about.path("version").asText());
        // Collects socket messages up to and including the FINISH one. All of them must be CACHE
        // messages, and at least one must be for DOCUMENT_DEFINITIONS.
        List<JsonNode> cache = client.messagesUntil(m -> "FINISH".equals(m.path("subtype").asText()));
        assertTrue(cache.stream().allMatch(m -> "CACHE".equals(m.path("type").asText())), cache.toString());
        assertTrue(cache.stream().anyMatch(m -> "DOCUMENT_DEFINITIONS".equals(m.path("subtype").asText())), cache.toString());
        assertEquals("FINISH", cache.getLast().path("subtype").asText(), cache.toString());

        // A second about gives the same answer but sends no cache messages, since the definition
        // is already imported.
        assertEquals(about, client.ok(client.about()));
        assertEquals(List.of(), client.drainMessages(), "a second about only restores the cache");
    }

    @Test
    @Order(6)
    void deleteDefinitionLeavesACompleteCache() {
        // 204 is No Content. The about after the delete must still send no cache messages.
        assertEquals(204, client.delete("iuclid/definition/" + E2eClient.VERSION).statusCode());
        client.ok(client.about());
        assertEquals(List.of(), client.drainMessages());
    }

    @Test
    @Order(7)
    void health() {
        assertTrue(client.ok(client.get("iuclid/health")).path("healthy").asBoolean());
    }
}
