/*
 * Seeds one substance with two Density documents by posting directly to the data server, and one
 * of the documents references an uploaded text attachment. The tests then export those documents
 * through the program in CSV, XML and JSON form, to a download and to a server folder, and
 * re-import the CSV zip under a new substance. create builds the export request from the current
 * document listing and waits for its collect progress message. download sends the resulting token
 * to the download endpoint, and unzip checks that the attachment is present. The tests share
 * substanceId and bodies, which are filled once in the BeforeAll method, and they need no fixed
 * order.
 */
package eu.gartario.esub.iuclid.e2e;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Export of a substance's two Density documents (one with an attachment): download, server folder, re-import. */
class ExportIT {

    static final String DENSITY = "ENDPOINT_STUDY_RECORD.Density";
    /**
     * Template document body. It is parsed separately for each document, so that changing one tree
     * leaves the other unchanged.
     */
    static final String BODY = """
            {"AdministrativeData":{"Reliability":{"code":"1"},"Remarks":"measured twice"},
             "ResultsAndDiscussion":{"Density":{"value":1.05,"unit":{"code":"2293"}},"MeasuredOn":"2024-03-01","Glp":true,"Temperature":20.0}}""";
    /**
     * Attachment content, compared byte for byte in every zip and in the server folder.
     */
    static final byte[] REPORT = "density measurement report".getBytes(StandardCharsets.UTF_8);
    static final E2eClient client = E2eClient.ready();
    static String substanceId;
    /**
     * Expected bodies keyed by document name. The re-import test looks up each imported document
     * here by its header name.
     */
    static final Map<String, JsonNode> bodies = new HashMap<>();

    @BeforeAll
    static void substanceWithTwoDocuments() {
        // The substance is created through the program; the attachment and documents are written
        // straight to the data server.
        substanceId = EntityIT.id(client.ok(client.post("iuclid/entity/SUBSTANCE", "{\"name\":\"export substance\"}")));
        HttpResponse<String> att = E2eClient.dataServer("POST", "raw/attachment", "text/plain",
                "attachment;filename*=utf-8''report.txt", REPORT);
        // The data server answers 201 on creation; its JSON answer's key is the value placed in
        // Attachments.
        assertEquals(201, att.statusCode(), att.body());
        ObjectNode withAttachment = (ObjectNode) E2eClient.json(BODY);
        ((ObjectNode) withAttachment.get("ResultsAndDiscussion")).putArray("Attachments").add(E2eClient.json(att.body()).path("key").asText());
        ObjectNode plain = (ObjectNode) E2eClient.json(BODY);
        ((ObjectNode) plain.get("AdministrativeData")).put("Remarks", "measured once");
        bodies.put("Density at 20 C", withAttachment);
        bodies.put("Density at 25 C", plain);
        bodies.forEach((name, body) -> {
            // Each document is posted as a [{"name":...}, body] envelope array under the DENSITY
            // path.
            HttpResponse<String> doc = E2eClient.dataServer("POST", "raw/SUBSTANCE/" + substanceId + "/document/" + DENSITY,
                    "application/vnd.iuclid6.ext+json;type=iuclid6.Document", null,
                    ("[{\"name\":\"" + name + "\"}," + body + "]").getBytes(StandardCharsets.UTF_8));
            assertEquals(201, doc.statusCode(), doc.body());
        });
    }

    /** POST export/create for both documents; answers the token. */
    static JsonNode create(String type) {
        // Joins one identifier object per listed document, putting a comma before every object
        // except the first. With two documents this gives "{...docId:a},{...docId:b}".
        StringBuilder ids = new StringBuilder();
        client.ok(client.get("iuclid/entity/SUBSTANCE/" + substanceId + "/document")).path("headers").forEach(h ->
                ids.append(ids.isEmpty() ? "" : ",").append("{\"type\":\"SUBSTANCE\",\"id\":\"").append(substanceId)
                        .append("\",\"docType\":\"").append(DENSITY).append("\",\"docId\":\"").append(h.path("id").asText()).append("\"}"));
        // Drops queued socket messages first, so the wait below reacts to this export's messages.
        client.drainMessages();
        // totalAmount is 2 because the substance holds the two seeded documents.
        JsonNode token = client.ok(client.post("iuclid/export/create?wsSessionId=" + client.wsSessionId(),
                "{\"type\":\"" + type + "\",\"identifiers\":[" + ids + "],\"totalAmount\":2,\"withParent\":false}"));
        assertEquals(2, token.path("documents").asInt(), token.toString());
        // Only the 20 C document has an attachment, so the token counts one.
        assertEquals(1, token.path("attachments").asInt(), token.toString());
        // Blocks until a COLLECT progress message reports both documents collected.
        client.messagesUntil(m -> m.path("type").asText().equals("EXPORT")
                && m.path("subtype").asText().equals("COLLECT") && m.path("currentAmount").asInt() == 2);
        return token;
    }

    /** Creates and downloads an export; answers the zip. */
    static byte[] download(String type) throws Exception {
        // Uses a separate HttpClient to get the answer as bytes. It passes the data server address
        // and a Base64 "user:password" pair as the IuclidUrl and IuclidAuth headers.
        HttpResponse<byte[]> res = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(E2eClient.BASE
                        + "/rest/iuclid/exportToDownload?wsSessionId=" + client.wsSessionId()))
                .header("Content-Type", "application/json")
                .header("IuclidUrl", E2eClient.DATA_SERVER)
                .header("IuclidAuth", Base64.getEncoder().encodeToString((E2eClient.USER + ":" + E2eClient.PASSWORD).getBytes(StandardCharsets.UTF_8)))
                .POST(BodyPublishers.ofString(create(type).toString())).build(), BodyHandlers.ofByteArray());
        // The message supplier decodes the body only if the assertion fails.
        assertEquals(200, res.statusCode(), () -> new String(res.body(), StandardCharsets.UTF_8));
        return res.body();
    }

    /** The zip entries by name; the attachment is always there. */
    static Map<String, byte[]> unzip(byte[] file) throws Exception {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file))) {
            // readAllBytes reads up to the end of the current entry, so each map value is one
            // entry's content.
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                entries.put(e.getName(), zip.readAllBytes());
            }
        }
        // The attachment sits under attachments/ in every format's zip.
        assertArrayEquals(REPORT, entries.get("attachments/report.txt"), entries.keySet().toString());
        return entries;
    }

    static List<String> iefFiles(Map<String, byte[]> entries) {
        return entries.keySet().stream().filter(n -> n.endsWith(".ief")).toList();
    }

    static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Test
    void downloadCsv() throws Exception {
        Map<String, byte[]> zip = unzip(download("CSV"));
        List<String> ief = iefFiles(zip);
        // A CSV export puts both documents into one .ief file.
        assertEquals(1, ief.size(), zip.keySet().toString());
        String csv = text(zip.get(ief.get(0)));
        // The CSV uses semicolons and quoted fields, so the TYPE column and its value appear as
        // "TYPE";"ENDPOINT_STUDY_RECORD.Density".
        assertTrue(csv.contains("\"TYPE\";\"" + DENSITY + "\""), csv);
        assertTrue(csv.contains("Density at 20 C") && csv.contains("Density at 25 C") && csv.contains("measured once"), csv);
        assertTrue(csv.contains("attachments/report.txt"), csv);
    }

    @Test
    void downloadXml() throws Exception {
        Map<String, byte[]> zip = unzip(download("XML"));
        // XML and JSON exports ship schema files under xsd/ and write one .ief file per document.
        assertTrue(zip.containsKey("xsd/iip.types.xsd") && zip.containsKey("xsd/" + DENSITY + ".9.0.0.import.xsd"), zip.keySet().toString());
        List<String> ief = iefFiles(zip);
        assertEquals(2, ief.size(), zip.keySet().toString());
        // Picks the 20 C document's file, because it is the one that carries the attachment
        // reference.
        String xml = ief.stream().map(n -> text(zip.get(n))).filter(x -> x.contains("Density at 20 C")).findFirst().orElseThrow();
        assertTrue(xml.startsWith("<?xml") && xml.contains("<Remarks>measured twice</Remarks>"), xml);
        assertTrue(xml.contains("attachments/report.txt"), xml);
    }

    @Test
    void downloadJson() throws Exception {
        Map<String, byte[]> zip = unzip(download("JSON"));
        assertTrue(zip.containsKey("xsd/iip.types.xsd") && zip.containsKey("xsd/" + DENSITY + ".9.0.0.import.xsd"), zip.keySet().toString());
        List<String> ief = iefFiles(zip);
        assertEquals(2, ief.size(), zip.keySet().toString());
        List<String> remarks = ief.stream().map(n -> E2eClient.json(text(zip.get(n))))
                .peek(j -> assertEquals(substanceId, j.at("/meta/parent/id").asText(), j.toString()))
                .map(j -> j.at("/document/AdministrativeData/Remarks").asText()).sorted().toList();
        assertEquals(List.of("measured once", "measured twice"), remarks);
    }

    @Test
    void exportToServerFolder() throws Exception {
        JsonNode res = client.ok(client.post("iuclid/exportToFilesystem?wsSessionId=" + client.wsSessionId(), create("CSV").toString()));
        assertTrue(res.path("helpText").asText().contains("SUBSTANCE"), res.toString());
        // The folder is iip.exportDir/SUBSTANCE/<filename from the answer>, read from the test
        // JVM's system property.
        Path dir = Path.of(System.getProperty("iip.exportDir")).resolve("SUBSTANCE").resolve(res.path("filename").asText());
        assertArrayEquals(REPORT, Files.readAllBytes(dir.resolve("attachments/report.txt")));
        try (Stream<Path> files = Files.list(dir)) {
            List<Path> ief = files.filter(p -> p.toString().endsWith(".ief")).toList();
            assertEquals(1, ief.size(), dir.toString());
            // The single CSV file in the folder holds both documents, so it also contains the 25 C
            // one.
            assertTrue(Files.readString(ief.get(0)).contains("Density at 25 C"));
        }
    }

    @Test
    void downloadWithoutWebSocket() {
        // without a wsSessionId the export sends no progress and still answers the zip
        HttpResponse<String> res = client.post("iuclid/exportToDownload", create("CSV").toString());
        assertEquals(200, res.statusCode(), res.body());
    }

    @Test
    void reimportDownloadedCsv() throws Exception {
        byte[] file = download("CSV");
        String target = EntityIT.id(client.ok(client.post("iuclid/entity/SUBSTANCE", "{\"name\":\"re-import target\"}")));
        // the zip (the .ief plus attachments/) goes through the upload protocol as export.ief.zip
        HttpResponse<String> put = client.upload("job/upload", "export.ief.zip", "application/zip", file, 1, "SUBSTANCE", null);
        assertEquals(200, put.statusCode(), put.body());

        JsonNode jobs = client.ok(client.post("job/import/SUBSTANCE/UPLOAD?wsSessionId=" + client.wsSessionId(),
                "{\"file\":\"export.ief.zip\",\"parentEntityId\":\"" + target + "\"}"));
        // One import job is created for each exported document.
        assertEquals(2, jobs.size(), jobs.toString());
        client.ok(client.post("job/SUBSTANCE/parent/" + target + "/run", ""));
        // Polls up to 60 times at 500 ms intervals, roughly 30 seconds, until both jobs report
        // CREATED.
        for (int i = 0; i < 60 && !done(target); i++) {
            Thread.sleep(500);
        }
        assertTrue(done(target), client.get("job/SUBSTANCE/parent/" + target).body());

        JsonNode headers = client.ok(client.get("iuclid/entity/SUBSTANCE/" + target + "/document")).path("headers");
        assertEquals(2, headers.size(), headers.toString());
        for (JsonNode h : headers) {
            String path = "raw/SUBSTANCE/" + target + "/document/" + DENSITY + "/" + h.path("id").asText();
            // Reads each imported document raw from the data server and takes the body, element 1.
            ObjectNode body = (ObjectNode) E2eClient.json(E2eClient.dataServer("GET", path, "application/json", null, new byte[0]).body()).get(1);
            // Works on a deep copy, so removing Attachments leaves the shared bodies map intact.
            ObjectNode expected = bodies.get(h.path("name").asText()).deepCopy();
            // Attachments is removed from both sides because the import stores a new attachment
            // under a new key. The content is compared separately instead.
            JsonNode attachment = ((ObjectNode) body.get("ResultsAndDiscussion")).remove("Attachments");
            if (((ObjectNode) expected.get("ResultsAndDiscussion")).remove("Attachments") != null) {
                // a new attachment with the same content
                assertEquals(text(REPORT), E2eClient.dataServer("GET", "raw/attachment/" + attachment.get(0).asText().replaceFirst("/.*", ""),
                        "application/json", null, new byte[0]).body());
            }
            // The remaining bodies must match structurally, field for field.
            assertEquals(expected, body, h.toString());
        }
    }

    /**
     * Returns true only when exactly two jobs exist and each one has status CREATED. Any other
     * status returns false at once, and an empty list also gives false.
     */
    static boolean done(String parentId) {
        JsonNode jobs = client.ok(client.get("job/SUBSTANCE/parent/" + parentId));
        for (JsonNode job : jobs) {
            if (!job.path("status").asText().equals("CREATED")) {
                return false;
            }
        }
        return jobs.size() == 2;
    }

    @Test
    void unknownTokenIsAnError() {
        HttpResponse<String> res = client.post("iuclid/exportToDownload?wsSessionId=" + client.wsSessionId(),
                "{\"id\":\"no-such-export\",\"type\":\"CSV\"}");
        // An unknown export id answers 500 with errorCode 5000, and the message names the id.
        assertEquals(500, res.statusCode(), res.body());
        assertEquals(5000, E2eClient.json(res.body()).path("errorCode").asInt(), res.body());
        assertTrue(res.body().contains("no-such-export"), res.body());
    }
}
