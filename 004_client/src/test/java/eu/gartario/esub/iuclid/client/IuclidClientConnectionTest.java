/*
 * Checks how IuclidClient connects to a server and how it reports failures. The tests use the
 * shared client, url(), settings() and PASSWORD from the base class, and one test starts its own
 * HTTP server. The checks cover the version lookup, the health call without credentials, and
 * password checking. They also cover what IuclidClientException carries for a JSON error body, for
 * a non-JSON body and for a URL refused before any request.
 */
package eu.gartario.esub.iuclid.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import eu.gartario.esub.iuclid.client.dto.IuclidSettings;
import eu.gartario.esub.iuclid.client.entities.IuclidEntityType;
import eu.gartario.esub.iuclid.exceptions.IuclidClientException;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class IuclidClientConnectionTest extends StandInTestBase {

    @Test
    void aboutSetsVersionAndHealthNeedsNoAuth() throws Exception {
        // A fresh client whose settings hold only a URL, so about and health must answer without
        // credentials.
        IuclidClient anonymous = new IuclidClient("1.0");
        IuclidSettings noAuth = new IuclidSettings();
        noAuth.setUrl(url());
        anonymous.setSettings(noAuth);

        assertEquals("9.0.0", anonymous.getAbout().getVersion());
        // Asserted after getAbout: getVersion must give the server's "9.0.0", not the "1.0" passed
        // to the constructor.
        assertEquals("9.0.0", anonymous.getVersion());
        assertTrue(anonymous.getHealth().isHealthy());
    }

    @Test
    void testConnectionChecksPassword() throws Exception {
        client.testConnection(settings(PASSWORD));

        // A wrong password gives status 401 with body code AUTH401 and an empty details list.
        IuclidClientException ex = assertThrows(IuclidClientException.class, () -> client.testConnection(settings("wrong")));
        assertEquals(401, ex.getResponseCode());
        assertEquals("AUTH401", ex.getBodyCode());
        assertTrue(ex.getDetails().isEmpty());
    }

    @Test
    void errorBodyWithCodeAndMessageGivesHints() {
        // A random uuid that was never created gives 404 with body code DOC404. Unlike the 401
        // case, the details list is not empty.
        IuclidClientException ex = assertThrows(IuclidClientException.class,
                () -> client.getEntityEnvelope(IuclidEntityType.SUBSTANCE, UUID.randomUUID().toString()));
        assertEquals(404, ex.getResponseCode());
        assertEquals("DOC404", ex.getBodyCode());
        assertFalse(ex.getDetails().isEmpty());
    }

    @Test
    void errorBodyThatIsNotJsonKeepsStatusAndBody() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back below to build the URL.
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        broken.createContext("/", ex -> {
            byte[] body = "<html>bad gateway</html>".getBytes(StandardCharsets.UTF_8);
            // Status 502 with an HTML body that is not JSON. The client must keep the status,
            // leave the body code null and put the raw body into the message.
            ex.sendResponseHeaders(502, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        broken.start();
        try {
            IuclidSettings settings = settings(PASSWORD);
            settings.setUrl("http://127.0.0.1:" + broken.getAddress().getPort());
            client.setSettings(settings);

            IuclidClientException ex = assertThrows(IuclidClientException.class, client::getAbout);
            assertEquals(502, ex.getResponseCode());
            assertNull(ex.getBodyCode());
            assertTrue(ex.getMessage().contains("<html>bad gateway</html>"));
        } finally {
            // Stop without delay, even when an assertion failed, so the port is freed.
            broken.stop(0);
        }
    }

    @Test
    void urlWithoutHttpSchemeIsRejectedBeforeAnyRequest() {
        // New settings without credentials, then a URL that lacks the http scheme.
        client.setSettings(new IuclidSettings());
        client.getSettings().setUrl("127.0.0.1:1");

        IuclidClientException ex = assertThrows(IuclidClientException.class, client::getAbout);
        // The exception is flagged to be ignored and holds no response details, since the URL is
        // refused before any request is sent.
        assertTrue(ex.getIgnore());
        assertFalse(ex.hasResponseDetails());
    }
}
