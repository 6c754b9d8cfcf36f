/*
 * Covers the content tools on density study records end to end: pasting tab-separated cells into a
 * table block, editing one field from text, comparing two documents, and uploading attachments.
 * setUp creates a substance and one density document that the paste and edit tests share; the
 * other tests create their own documents so their content does not clash. Documents are changed
 * through update, which reads the envelope, swaps its ResultsAndDiscussion block and writes both
 * parts back. The upload cases also cover a part cut off mid-transfer and a media type the field
 * refuses.
 */
package eu.gartario.esub.iuclid.e2e;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Paste, edit and compare document content; attachment upload into a document field. */
class ContentIT {

    static final String DENSITY = "ENDPOINT_STUDY_RECORD.Density";
    static final E2eClient client = E2eClient.ready();
    static String substanceId;
    /**
     * The document shared by paste and edit; those requests name it both in the URL and in
     * details.
     */
    static String documentId;

    @BeforeAll
    static void setUp() {
        substanceId = EntityIT.id(client.ok(client.post("iuclid/entity/SUBSTANCE", "{\"name\":\"content tools substance\"}")));
        documentId = createDocument("Density at 20 C");
    }

    static String createDocument(String name) {
        // The name goes into the JSON text unescaped, so it must not contain quotes or
        // backslashes; the reply carries the new id, which EntityIT.id reads.
        return EntityIT.id(client.ok(client.post("iuclid/entity/SUBSTANCE/" + substanceId + "/document",
                "{\"type\":\"ENDPOINT_STUDY_RECORD\",\"typeDetail\":\"Density\",\"name\":\"" + name + "\"}")));
    }

    static String documentPath(String id) {
        // The document type appears in the path as type and detail joined by a dot.
        return "iuclid/entity/SUBSTANCE/" + substanceId + "/document/" + DENSITY + "/" + id;
    }

    /** Replaces the ResultsAndDiscussion block of the document's body through the program. */
    static JsonNode update(String id, String resultsAndDiscussion) {
        // The envelope is a two-element array whose second element holds the document body.
        JsonNode envelope = client.ok(client.get(documentPath(id)));
        ((ObjectNode) envelope.get(1)).set("ResultsAndDiscussion", E2eClient.json(resultsAndDiscussion));
        // set replaces the whole block, so fields missing from the given JSON are gone afterwards;
        // both elements are written back in their original order.
        return client.ok(client.put(documentPath(id), E2eClient.toJson(List.of(envelope.get(0), envelope.get(1)))));
    }

    static ObjectNode details(String path) {
        // Holds the fields common to paste and edit requests; callers add the content and, for
        // paste, the column to start from.
        return E2eClient.JSON.createObjectNode().put("parentType", "SUBSTANCE").put("parentId", substanceId)
                .put("documentType", DENSITY).put("documentId", documentId).put("path", path);
    }

    @Test
    void pasteCellsIntoTabularBlock() {
        // Two tab-separated rows of three cells, each ended by a newline; the field Type names the
        // first column, and multiValue false is sent with it.
        ObjectNode paste = details("ResultsAndDiscussion.Measurements").put("field", "Type").put("multiValue", false)
                .put("content", "measured\t>= 1 <= 2 g/cm³\t3\ncalculated\t> 1,5 < 3 kg/m³\t5\n");
        JsonNode result = client.ok(client.post("content/" + DENSITY + "/" + documentId + "/paste", paste.toString()));
        // The three cells map onto Type and the two columns after it.
        assertEquals("[\"Type\",\"Value\",\"Replicates\"]", result.path("columnNames").toString());
        JsonNode rows = result.path("envelope").get(0);
        assertEquals(2, rows.size(), result.toString());
        // In row one, the phrase text becomes a code, the range's upper value 2 is read, and the
        // unit gets the code the test expects for g/cm³.
        assertEquals("1", rows.get(0).path("Type").path("code").asText(), rows.toString());
        assertEquals(2.0, rows.get(0).path("Value").path("upperValue").asDouble(), rows.toString());
        assertEquals("2293", rows.get(0).path("Value").path("unit").path("code").asText(), rows.toString());
        assertEquals("2", rows.get(1).path("Type").path("code").asText(), rows.toString());
        // In row two, the comma in 1,5 is read as a decimal point, the > qualifier is kept, and
        // kg/m³ gets a different unit code.
        assertEquals(">", rows.get(1).path("Value").path("lowerQualifier").asText(), rows.toString());
        assertEquals(1.5, rows.get(1).path("Value").path("lowerValue").asDouble(), rows.toString());
        assertEquals("2294", rows.get(1).path("Value").path("unit").path("code").asText(), rows.toString());
        assertEquals(5, rows.get(1).path("Replicates").asInt(), rows.toString());
    }

    @Test
    void editOneField() {
        // A single value with a comma decimal and a unit: 1,05 g/cm³ becomes value 1.05 with the
        // same unit code as g/cm³ in the paste test.
        ObjectNode edit = details("ResultsAndDiscussion.Density").put("content", "1,05 g/cm³");
        JsonNode result = client.ok(client.post("content/" + DENSITY + "/" + documentId + "/edit", edit.toString()));
        JsonNode density = result.path("envelope").get(0);
        assertEquals(1.05, density.path("value").asDouble(), result.toString());
        assertEquals("2293", density.path("unit").path("code").asText(), result.toString());
    }

    @Test
    void compareTwoDocumentsThatDifferInOneField() {
        // Both documents get the same name, so the diff should show only the field that is set
        // differently.
        String first = createDocument("Density run");
        String second = createDocument("Density run");
        update(first, "{\"MeasuredOn\":\"2024-03-01\",\"Temperature\":20.0}");
        update(second, "{\"MeasuredOn\":\"2024-03-01\",\"Temperature\":25.0}");
        // The reply holds the first envelope, then the second, then a map from dotted field path
        // to result.
        JsonNode result = client.ok(client.get("content/" + first + "/" + second + "/compare"));
        assertEquals(20.0, result.get(0).get(1).path("ResultsAndDiscussion").path("Temperature").asDouble(), result.toString());
        assertEquals(25.0, result.get(1).get(1).path("ResultsAndDiscussion").path("Temperature").asDouble(), result.toString());
        JsonNode diff = result.get(2);
        // Only differing fields appear in the map; equal ones, including name and MeasuredOn, are
        // absent.
        assertEquals("UNEQUAL", diff.path("ResultsAndDiscussion.Temperature").asText(), diff.toString());
        assertTrue(diff.path("ResultsAndDiscussion.MeasuredOn").isMissingNode() && diff.path("name").isMissingNode(), diff.toString());
    }

    @Test
    void uploadAttachmentAndReferenceItInDocument() throws Exception {
        byte[] file = E2eClient.resource("content/density-runs.csv");
        // The file is sent in two parts with the document type and field path, so the server can
        // check the media types the field accepts.
        JsonNode done = client.ok(client.upload("iuclid/attachment/upload", "density-runs.csv", "text/csv", file, 2,
                DENSITY, "ResultsAndDiscussion.Attachments"));
        assertEquals("SUCCESS", done.path("status").asText(), done.toString());
        JsonNode attachment = done.path("attachment");
        assertEquals(file.length, attachment.path("size").asInt(), done.toString());
        // MessageDigest output is formatted as lowercase hex, so the server's md5 is lowercased
        // before comparing.
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(file)),
                attachment.path("md5").asText().toLowerCase(), done.toString());
        // The key is the value a document field stores to reference the attachment.
        String key = attachment.path("key").asText();

        String document = createDocument("Density with raw data");
        update(document, "{\"Attachments\":[\"" + key + "\"]}");
        // The document is read straight from the data server with Basic auth, bypassing the
        // program, to confirm that the key is stored as given.
        HttpResponse<String> stored = E2eClient.dataServer("GET", "raw/SUBSTANCE/" + substanceId + "/document/" + DENSITY + "/" + document,
                "application/json", null, new byte[0]);
        assertEquals("[\"" + key + "\"]", E2eClient.json(stored.body()).get(1).path("ResultsAndDiscussion").path("Attachments").toString(), stored.body());
        // The download, fetched by uuid, must return exactly the uploaded bytes.
        HttpResponse<byte[]> download = client.getBytes("iuclid/attachment/" + attachment.path("uuid").asText());
        assertArrayEquals(file, download.body());
    }

    @Test
    void uploadWhosePartBreaksOffIsStopped() throws Exception {
        // the connection drops halfway through the part: the upload ends, so a part sent again is
        // not added to the half already taken
        byte[] file = E2eClient.resource("content/density-runs.csv");
        ObjectNode info = E2eClient.JSON.createObjectNode().put("name", "density-runs.csv").put("mimeType", "text/csv")
                .put("size", file.length).put("type", DENSITY).put("path", "ResultsAndDiscussion.Attachments");
        // Only this POST goes through the shared client; its Location header names the target for
        // the part upload.
        String location = client.post("iuclid/attachment/upload", info.toString()).headers().firstValue("Location").orElseThrow();
        // Here the Location value is appended to the attachment path as it stands.
        URI target = URI.create(E2eClient.BASE + "/rest/iuclid/attachment/" + location);
        // A raw socket lets the headers promise the whole file while only half of the bytes
        // follow.
        try (Socket socket = new Socket(target.getHost(), target.getPort())) {
            OutputStream out = socket.getOutputStream();
            // For a 100-byte file, the headers promise bytes 0-99/100 and a Content-Length of 100,
            // but only bytes 0-49 are written before the socket closes.
            out.write(("PUT " + target.getRawPath() + " HTTP/1.1\r\nHost: " + target.getHost() + "\r\nContent-Type: application/octet-stream\r\n"
                    + "Content-Range: bytes 0-" + (file.length - 1) + "/" + file.length + "\r\nContent-Length: " + file.length + "\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.write(file, 0, file.length / 2);
            out.flush();
        }
        HttpResponse<String> again;
        // The server may need time to notice the broken connection, so a one-byte PUT of the first
        // range is retried every 200 ms for up to 10 s.
        long until = System.currentTimeMillis() + 10_000;
        do {
            Thread.sleep(200);
            again = HttpClient.newHttpClient().send(HttpRequest.newBuilder(target).header("Content-Type", "application/octet-stream")
                    .header("Content-Range", "bytes 0-0/" + file.length).PUT(BodyPublishers.ofByteArray(new byte[] { file[0] })).build(),
                    BodyHandlers.ofString());
        } while (again.statusCode() != 404 && System.currentTimeMillis() < until);
        // A 404 means the upload target is gone, so a part sent again cannot join the half already
        // received.
        assertEquals(404, again.statusCode(), again.body());
    }

    @Test
    void attachmentWithUnacceptedMediaTypeIsRefused() {
        // the field accepts "*/*": a media type without a subtype does not match
        byte[] file = E2eClient.resource("content/density-runs.csv");
        // The upload is refused at the POST, so upload returns the 415 reply without sending any
        // bytes.
        HttpResponse<String> refused = client.upload("iuclid/attachment/upload", "density-runs.csv", "csv", file, 1,
                DENSITY, "ResultsAndDiscussion.Attachments");
        assertEquals(415, refused.statusCode(), refused.body());
        JsonNode body = E2eClient.json(refused.body());
        assertEquals("MEDIA_TYPE_UNSUPPORTED", body.path("errorCode").asText(), refused.body());
        // The refusal body echoes the filename, media type and size that were announced.
        assertEquals("density-runs.csv", body.path("attachment").path("filename").asText(), refused.body());
        assertEquals("csv", body.path("attachment").path("mediaType").asText(), refused.body());
        assertEquals(file.length, body.path("attachment").path("size").asInt(), refused.body());
    }
}
