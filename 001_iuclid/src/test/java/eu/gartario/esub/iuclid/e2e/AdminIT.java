/*
 * Exercises the admin endpoints for custom views and working contexts end to end against the
 * running program, through the shared E2eClient. setUp creates one substance whose document
 * listing shows uploaded items, and picks the listed COMPLETE_SUBSTANCE.json working context as a
 * ready-made definition to copy, export and upload again. Changes reach the listings only after
 * the server notices them, so each upload and delete is followed by await polling a listing.
 * Working-context export goes through a separate HttpClient that carries the session cookie by
 * hand.
 */
package eu.gartario.esub.iuclid.e2e;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Custom views and working contexts: upload, list, export and delete through the admin endpoints. */
class AdminIT {

    static final String JSON_TYPE = "application/json";
    static final String XLSX_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    /**
     * Shared with the other test classes, so the server session and the WebSocket are set up only
     * once.
     */
    static final E2eClient client = E2eClient.ready();
    static String substanceId;
    /**
     * Holds the listed entry, or null if it is absent; tests that read it then fail on the null.
     */
    static JsonNode complete;

    @BeforeAll
    static void setUp() {
        substanceId = EntityIT.id(client.ok(client.post("iuclid/entity/SUBSTANCE", "{\"name\":\"admin views substance\"}")));
        complete = find(client.ok(client.get("admin/workingcontexts")), "COMPLETE_SUBSTANCE.json");
    }

    /** The custom caches are refreshed by a folder watch: waits up to 10 s for the condition. */
    static void await(Supplier<Boolean> condition, String message) {
        // The condition is checked before each 100 ms sleep, for at most 100 sleeps, and the
        // assertion checks it once more after the loop.
        for (int i = 0; i < 100 && !condition.get(); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt aborts the wait as an unchecked exception instead of being
                // swallowed.
                throw new IllegalStateException(e);
            }
        }
        assertTrue(condition.get(), message);
    }

    static JsonNode find(JsonNode list, String filename) {
        for (JsonNode entry : list) {
            // path returns a missing node whose text is empty, so an entry without a filename
            // never matches a non-empty name; the first match wins, and null means no entry
            // matched.
            if (filename.equals(entry.path("filename").asText())) {
                return entry;
            }
        }
        return null;
    }

    static JsonNode documents() {
        // The substance's document listing also carries the views and custom working contexts
        // offered for it.
        return client.ok(client.get("iuclid/entity/SUBSTANCE/" + substanceId + "/document"));
    }

    @Test
    void uploadListExportAndDeleteView() throws Exception {
        byte[] view = E2eClient.resource("admin/density-view.json");
        // Two chunks exercise the multi-part PUT path; the SUCCESS status comes in the JSON body
        // of the final part.
        JsonNode done = client.ok(client.upload("admin/views/upload", "density-view.json", JSON_TYPE, view, 2, null, null));
        assertEquals("SUCCESS", done.path("status").asText(), done.toString());
        // The listing lags behind the upload, so the test waits for it before reading the title.
        await(() -> find(client.ok(client.get("admin/views")), "density-view.json") != null, "view not listed");
        assertEquals("Density results", find(client.ok(client.get("admin/views")), "density-view.json").path("title").asText());

        // The stored view comes back as JSON equal to the uploaded text, and its export comes back
        // as bytes that parse to the same tree.
        assertEquals(E2eClient.json(new String(view, StandardCharsets.UTF_8)), client.ok(client.get("admin/views/density-view.json")));
        HttpResponse<byte[]> export = client.getBytes("admin/views/density-view.json/export");
        assertEquals(200, export.statusCode());
        assertEquals(E2eClient.JSON.readTree(view), E2eClient.JSON.readTree(export.body()));

        // The view also appears in the substance's document listing, limited to the density
        // document type.
        JsonNode shown = find(documents().path("views"), "density-view.json");
        assertEquals("[\"ENDPOINT_STUDY_RECORD.Density\"]", shown.path("definitions").get(0).path("documentTypes").toString(), shown.toString());

        assertEquals(204, client.delete("admin/views/density-view.json").statusCode());
        // Deletion answers 204 at once, but the listing updates later.
        await(() -> find(client.ok(client.get("admin/views")), "density-view.json") == null, "view still listed");
    }

    @Test
    void viewUploadThatIsNotJsonIsRefused() {
        // A non-JSON media type is refused at the first POST, so upload returns that 415 reply
        // without sending any bytes.
        HttpResponse<String> refused = client.upload("admin/views/upload", "density-view.txt", "text/plain", "key=x".getBytes(), 1, null, null);
        assertEquals(415, refused.statusCode(), refused.body());
        assertEquals("MEDIA_TYPE_UNSUPPORTED", E2eClient.json(refused.body()).path("errorCode").asText());

        // A JSON media type with unparseable content passes the upload itself but reports ERROR in
        // the final body.
        JsonNode failed = client.ok(client.upload("admin/views/upload", "broken-view.json", JSON_TYPE,
                "title: Density results".getBytes(), 1, null, null));
        assertEquals("ERROR", failed.path("status").asText(), failed.toString());
        assertTrue(failed.path("errorDetails").asText().contains("not in the expected format"), failed.toString());
        // This is checked without await, since the refused file is expected to be absent right
        // away.
        assertEquals(null, find(client.ok(client.get("admin/views")), "broken-view.json"));
    }

    @Test
    void listWorkingContexts() {
        // The built-in context is identified by its definition title and its SUBSTANCE entity
        // type, and it covers density records.
        assertEquals("Complete", complete.path("definition").path("title").asText(), complete.toString());
        assertEquals("SUBSTANCE", complete.path("context").path("entityType").asText(), complete.toString());
        assertTrue(complete.path("context").toString().contains("ENDPOINT_STUDY_RECORD.Density"), complete.toString());
        // The custom list may be empty, so only its array shape is checked.
        assertTrue(client.ok(client.get("admin/workingcontexts/custom")).isArray());
    }

    @Test
    void exportWorkingContextAsJsonAndXlsx() throws Exception {
        String definition = complete.path("definition").toString();
        // Exporting the definition as JSON returns exactly the listed entry, with definition and
        // context together.
        JsonNode json = E2eClient.JSON.readTree(exportContext("json", definition));
        assertEquals(complete, json);
        byte[] xlsx = exportContext("xlsx", definition);
        // XLSX files are ZIP archives, which start with the bytes P and K.
        assertArrayEquals(new byte[] {'P', 'K'}, Arrays.copyOf(xlsx, 2), "not an xlsx (zip) file");
    }

    static byte[] exportContext(String format, String definition) {
        // A fresh client has no cookie store, so the session cookie is set by hand to reach the
        // same server session.
        try (HttpClient http = HttpClient.newHttpClient()) {
            HttpResponse<byte[]> res = http.send(HttpRequest.newBuilder(URI.create(E2eClient.BASE + "/rest/admin/workingcontexts/export?format=" + format))
                    .header("Content-Type", JSON_TYPE).header("Cookie", "JSESSIONID=" + sessionId())
                    .POST(BodyPublishers.ofString(definition)).build(), BodyHandlers.ofByteArray());
            // On failure the body is shown as text. AssertionError is an Error, not an Exception,
            // so it passes the catch below unwrapped.
            assertEquals(200, res.statusCode(), new String(res.body(), StandardCharsets.UTF_8));
            return res.body();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String sessionId() {
        // The id from this endpoint is used as the JSESSIONID cookie value in exportContext.
        return client.ok(client.get("application/session")).path("id").asText();
    }

    @Test
    void uploadExportAndDeleteCustomWorkingContextAsJson() {
        // A deep copy leaves the shared complete node unchanged for the other tests, so only the
        // context title differs.
        ObjectNode custom = complete.deepCopy();
        ((ObjectNode) custom.path("context")).put("title", "Density only");
        JsonNode done = client.ok(client.upload("admin/workingcontexts/upload", "density-only.json", JSON_TYPE,
                custom.toString().getBytes(StandardCharsets.UTF_8), 2, null, null));
        assertEquals("SUCCESS", done.path("status").asText(), done.toString());
        await(() -> find(client.ok(client.get("admin/workingcontexts/custom")), "density-only.json") != null, "custom context not listed");
        JsonNode listed = find(client.ok(client.get("admin/workingcontexts/custom")), "density-only.json");
        // Uploaded contexts are flagged custom in the listing.
        assertTrue(listed.path("context").path("custom").asBoolean(), listed.toString());
        // There is no await here: the custom listing already showed the file, and the substance
        // listing is expected to agree with it.
        assertTrue(documents().path("customWorkingContexts").toString().contains("Density only"));

        HttpResponse<byte[]> xlsx = client.getBytes("admin/workingcontexts/custom/density-only.json/export");
        assertEquals(200, xlsx.statusCode());
        // The custom context exports as XLSX, which is checked by its ZIP signature.
        assertArrayEquals(new byte[] {'P', 'K'}, Arrays.copyOf(xlsx.body(), 2));

        assertEquals(204, client.delete("admin/workingcontexts/custom/density-only.json").statusCode());
        await(() -> find(client.ok(client.get("admin/workingcontexts/custom")), "density-only.json") == null, "custom context still listed");
    }

    @Test
    void uploadCustomWorkingContextAsXlsx() {
        // The XLSX exported from the built-in definition serves as upload input, so this test goes
        // from spreadsheet back to a context.
        byte[] xlsx = exportContext("xlsx", complete.path("definition").toString());
        JsonNode done = client.ok(client.upload("admin/workingcontexts/upload", "from-excel.xlsx", XLSX_TYPE, xlsx, 2, null, null));
        assertEquals("SUCCESS", done.path("status").asText(), done.toString());
        // An XLSX upload is listed under the same base name with a .json extension.
        await(() -> find(client.ok(client.get("admin/workingcontexts/custom")), "from-excel.json") != null, "xlsx context not listed");
        JsonNode listed = find(client.ok(client.get("admin/workingcontexts/custom")), "from-excel.json");
        assertEquals("SUBSTANCE", listed.path("definition").path("applicableFor").asText(), listed.toString());
        assertTrue(listed.path("context").toString().contains("ENDPOINT_STUDY_RECORD.Density"), listed.toString());

        assertEquals(204, client.delete("admin/workingcontexts/custom/from-excel.json").statusCode());
        await(() -> find(client.ok(client.get("admin/workingcontexts/custom")), "from-excel.json") == null, "xlsx context still listed");
    }
}
