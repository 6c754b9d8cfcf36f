/*
 * Drives the running program over HTTP and WebSocket for the end-to-end tests. One HttpClient with
 * an accept-all cookie store keeps a single server session across the get, post, put, delete and
 * getBytes calls, while upload PUTs and dataServer calls use fresh clients without those cookies.
 * An inner listener assembles WebSocket text into JSON nodes and queues them, so tests pull
 * messages with nextMessage, drainMessages or messagesUntil. The shared instance from ready() must
 * store settings first, then open the WebSocket, then call about, because about sends the
 * WebSocket id learned when opening.
 */
package eu.gartario.esub.iuclid.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.InputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * One client of the running program (started by run.sh): an HTTP session kept in a cookie store
 * and, once opened, its WebSocket with the messages it received.
 */
public class E2eClient {

    /**
     * Both base URLs can be overridden by system properties; the defaults apply when those are
     * unset.
     */
    public static final String BASE = System.getProperty("iip.baseUrl", "http://localhost:8080/iip");
    public static final String DATA_SERVER = System.getProperty("iip.dataServerUrl", "http://127.0.0.1:8099");
    public static final String USER = "u";
    public static final String PASSWORD = "p";
    public static final String VERSION = "9.0.0";
    public static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Lazily built shared instance, guarded by the synchronized ready().
     */
    private static E2eClient ready;

    /**
     * The cookie store keeps the session cookie, so every call through this client belongs to one
     * server session.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL))
            .connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * The listener thread fills this queue and test threads empty it; the blocking queue lets them
     * meet without further locking.
     */
    private final BlockingQueue<JsonNode> messages = new LinkedBlockingQueue<>();
    private WebSocket webSocket;
    /**
     * Set from the CONNECT message, and null until openWebSocket has run.
     */
    private String wsSessionId;

    /**
     * The shared client for job tests: settings stored, WebSocket open, definition cache in place
     * (steps 1-3 of the call order).
     */
    public static synchronized E2eClient ready() {
        // ready is assigned only after all three steps succeed, so a failed setup leaves it null
        // and the next call starts again from scratch.
        if (ready == null) {
            E2eClient client = new E2eClient();
            client.ok(client.testSettings(PASSWORD));
            client.openWebSocket();
            client.ok(client.about());
            ready = client;
        }
        return ready;
    }

    public HttpResponse<String> testSettings(String password) {
        return post("iuclid/settings/test", settings(password));
    }

    public static String settings(String password) {
        // The values go into the JSON text unescaped, so the password must not contain quotes or
        // backslashes.
        return "{\"url\":\"" + DATA_SERVER + "\",\"username\":\"" + USER + "\",\"password\":\"" + password + "\"}";
    }

    public HttpResponse<String> about() {
        // Before openWebSocket has run, this appends the text null, so call it only afterwards.
        return get("iuclid/about?wsSessionId=" + wsSessionId);
    }

    /** Opens the WebSocket and returns the id sent with CONNECT. */
    public String openWebSocket() {
        // replaceFirst turns http into ws and https into wss while keeping the rest of the base
        // URL; join waits until the handshake finishes.
        webSocket = http.newWebSocketBuilder()
                .buildAsync(URI.create(BASE.replaceFirst("^http", "ws") + "/ws"), new Collector())
                .join();
        // The server's first message is expected to be CONNECT, and its subtype holds the id later
        // sent as wsSessionId.
        JsonNode connect = nextMessage(10);
        assertNotNull(connect, "no CONNECT message");
        assertEquals("CONNECT", connect.path("type").asText());
        wsSessionId = connect.path("subtype").asText();
        return wsSessionId;
    }

    public void send(String text) {
        // Sends one complete text frame and blocks until it has been handed off.
        webSocket.sendText(text, true).join();
    }

    /** The next WebSocket message, or null after the timeout. */
    public JsonNode nextMessage(long seconds) {
        try {
            // poll returns null on timeout rather than throwing; an interrupt is rethrown as an
            // unchecked exception.
            return messages.poll(seconds, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Takes all WebSocket messages received so far. */
    public List<JsonNode> drainMessages() {
        List<JsonNode> list = new ArrayList<>();
        // drainTo does not wait, so messages still in transit are left for a later call.
        messages.drainTo(list);
        return list;
    }

    /**
     * Takes the WebSocket messages up to the first that {@code last} accepts, waiting for each, as they
     * may arrive after the HTTP answer that caused them; fails when none comes within 10 seconds.
     */
    public List<JsonNode> messagesUntil(Predicate<JsonNode> last) {
        List<JsonNode> list = new ArrayList<>();
        // The loop ends as soon as the newest message passes the predicate, and the earlier ones
        // are returned with it. Each 10 s wait counts on its own, so the total time has no bound
        // while messages keep arriving.
        while (list.isEmpty() || !last.test(list.getLast())) {
            JsonNode msg = nextMessage(10);
            assertNotNull(msg, "no message after " + list);
            list.add(msg);
        }
        return list;
    }

    public String wsSessionId() {
        return wsSessionId;
    }

    public HttpResponse<String> get(String path) {
        return send(request(path).GET());
    }

    public HttpResponse<byte[]> getBytes(String path) {
        try {
            return http.send(request(path).GET().build(), BodyHandlers.ofByteArray());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public HttpResponse<String> post(String path, String json) {
        return send(request(path).header("Content-Type", "application/json").POST(BodyPublishers.ofString(json)));
    }

    public HttpResponse<String> put(String path, String json) {
        return send(request(path).header("Content-Type", "application/json").PUT(BodyPublishers.ofString(json)));
    }

    public HttpResponse<String> delete(String path) {
        return send(request(path).DELETE());
    }

    /** Asserts a 2xx answer and returns its JSON body. */
    public JsonNode ok(HttpResponse<String> response) {
        // Integer division keeps only the hundreds digit: 204 / 100 is 2 and passes, while 302 /
        // 100 is 3 and fails with the method, URI, status and body.
        if (response.statusCode() / 100 != 2) {
            throw new AssertionError(response.request().method() + " " + response.uri() + " -> "
                    + response.statusCode() + ": " + response.body());
        }
        // An empty body, as with a 204 reply, yields null rather than an error.
        return json(response.body());
    }

    public static JsonNode json(String text) {
        try {
            // Null or empty text gives null; any other text that does not parse becomes an
            // AssertionError that quotes it.
            return text == null || text.isEmpty() ? null : JSON.readTree(text);
        } catch (Exception e) {
            throw new AssertionError("not JSON: " + text, e);
        }
    }

    public static String toJson(Object value) {
        try {
            return JSON.writeValueAsString(value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] resource(String name) {
        // The leading slash resolves the name from the classpath root. A missing resource gives a
        // null stream, so the read fails and is rethrown with the name.
        try (InputStream in = E2eClient.class.getResourceAsStream("/" + name)) {
            return in.readAllBytes();
        } catch (Exception e) {
            throw new IllegalStateException(name, e);
        }
    }

    /**
     * The upload protocol: POST the file info to {@code path} (e.g. job/upload, admin/views/upload), then PUT
     * the bytes in {@code chunks} parts. Returns the 415 reply of the POST, or the reply to the last PUT.
     */
    public HttpResponse<String> upload(String path, String name, String mimeType, byte[] data, int chunks, String type, String field) {
        ObjectNode info = JSON.createObjectNode().put("name", name).put("mimeType", mimeType)
                .put("size", data.length).put("type", type).put("path", field);
        HttpResponse<String> created = post(path, info.toString());
        // Any status other than 201, such as 415 for a refused media type, ends the upload here
        // without sending any bytes.
        if (created.statusCode() != 201) {
            return created;
        }
        String location = created.headers().firstValue("Location").orElseThrow();
        // The +6 keeps the slash after upload, so a Location ending in upload/abc yields the path
        // followed by /abc.
        URI target = URI.create(BASE + "/rest/" + path + location.substring(location.lastIndexOf("upload/") + 6));
        HttpResponse<String> last = null;
        // Ceiling division: 10 bytes in 3 chunks gives a size of 4 and the ranges 0-3, 4-7 and
        // 8-9.
        int size = (data.length + chunks - 1) / chunks;
        // The parts are sent by a separate client that has no cookie store.
        try (HttpClient http = HttpClient.newHttpClient()) {
            for (int start = 0; start < data.length; start += size) {
                int end = Math.min(start + size, data.length);
                last = http.send(HttpRequest.newBuilder(target).header("Content-Type", "application/octet-stream")
                        .header("Content-Range", "bytes " + start + "-" + (end - 1) + "/" + data.length)
                        .PUT(BodyPublishers.ofByteArray(Arrays.copyOfRange(data, start, end))).build(), BodyHandlers.ofString());
                // Every part except the last must answer 204, and the final one 200. With empty
                // data the loop never runs and null is returned.
                assertEquals(end == data.length ? 200 : 204, last.statusCode(), last.body());
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return last;
    }

    /** A call straight to the stand-in's REST API (below /iuclid6-ext/api/ext/v1/), with Basic auth. */
    public static HttpResponse<String> dataServer(String method, String path, String contentType,
            String contentDisposition, byte[] body) {
        try {
            // Basic auth is built from USER and PASSWORD, and a body is always sent, as an empty
            // array for GET.
            HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(DATA_SERVER + "/iuclid6-ext/api/ext/v1/" + path))
                    .header("Authorization", "Basic " + Base64.getEncoder()
                            .encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)))
                    .header("Content-Type", contentType)
                    .method(method, BodyPublishers.ofByteArray(body));
            if (contentDisposition != null) {
                req.header("Content-Disposition", contentDisposition);
            }
            return HttpClient.newHttpClient().send(req.build(), BodyHandlers.ofString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private HttpRequest.Builder request(String path) {
        // Each request may run for up to five minutes before it times out.
        return HttpRequest.newBuilder(URI.create(BASE + "/rest/" + path)).timeout(Duration.ofMinutes(5));
    }

    private HttpResponse<String> send(HttpRequest.Builder request) {
        try {
            return http.send(request.build(), BodyHandlers.ofString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Collects the text fragments of one message until the last flag arrives, then parses the
     * whole message and queues it.
     */
    private class Collector implements WebSocket.Listener {
        private final StringBuilder text = new StringBuilder();

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            text.append(data);
            if (last) {
                messages.add(json(text.toString()));
                // Clearing the builder lets the next message start fresh.
                text.setLength(0);
            }
            // Asks for the next message, since delivery pauses until more are requested. Returning
            // null lets the client reuse data at once, which is fine because it was already copied
            // into the builder.
            ws.request(1);
            return null;
        }
    }
}
