/*
 * Walks the import-job life cycle in a fixed order, starting with uploading files in chunks or
 * placing them in the server folder. It then lists the files, reads their meta data and creates
 * jobs under a parent, and runs them. Each run's result is awaited through JOB socket messages and
 * checked directly on the data server. The tests share state and depend on each other: substanceId
 * is created in the BeforeAll method, and densityDocId comes from the fourth test and is matched
 * as a candidate in the fifth. The listing counts also assume the uploads of earlier tests. Demo
 * mode is switched on and off through the application server's command-line tool around a single
 * import.
 */
package eu.gartario.esub.iuclid.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Import jobs: upload or server folder, listing, meta, import (IMPORT messages), candidates, run through
 * JMS and the MDB (JOB messages, result on the stand-in), clear, dependants, demo mode.
 */
@Order(7)
@TestMethodOrder(OrderAnnotation.class)
class ImportJobIT {

    static final String DENSITY = "ENDPOINT_STUDY_RECORD.Density";
    /**
     * Job statuses that count as finished. awaitJob skips UPDATED messages carrying any other
     * status, such as EXECUTE or QUEUED.
     */
    static final Set<String> FINISHED = Set.of("CREATED", "UPDATED", "NOCHANGE", "ERROR_EXECUTE");
    /**
     * This class builds its own client, and connect configures settings, the socket and the about
     * call before anything else.
     */
    static final E2eClient client = new E2eClient();
    static String substanceId;
    static String densityDocId;

    @BeforeAll
    static void connect() {
        // The settings check, the socket and the about call must succeed before jobs can send
        // socket messages.
        client.ok(client.testSettings(E2eClient.PASSWORD));
        client.openWebSocket();
        client.ok(client.about());
        substanceId = id(client.ok(client.post("iuclid/entity/SUBSTANCE", "{\"name\":\"import parent\"}")));
    }

    static String id(JsonNode envelope) {
        return envelope.get(0).path("key").asText().replaceFirst("/.*", "");
    }

    static byte[] resource(String name) {
        return E2eClient.resource("jobs/" + name);
    }

    /** POST the upload info, then PUT the bytes in two chunks; returns the last answer. */
    static HttpResponse<String> upload(String type, String name, String mimeType, byte[] bytes) {
        // Always splits the bytes into two chunks under the job/upload path, with no extra
        // argument.
        return client.upload("job/upload", name, mimeType, bytes, 2, type, null);
    }

    static JsonNode importFile(String type, String selection, String file, String parentId) {
        // Clears queued messages, so later waits see only messages produced after this import. The
        // body adds parentEntityId only when a parent is given; for example, a null parent gives
        // {"file":"refsub.ief"}.
        client.drainMessages();
        return client.ok(client.post("job/import/" + type + "/" + selection + "?wsSessionId=" + client.wsSessionId(),
                "{\"file\":\"" + file + "\"" + (parentId == null ? "" : ",\"parentEntityId\":\"" + parentId + "\"") + "}"));
    }

    /** The job of the next JOB message of this subtype for jobId (UPDATED: with a finished status). */
    static JsonNode awaitJob(String subtype, String jobId) {
        // Consumes messages until one matches, so non-matching messages read here are gone for
        // later waits. A null from nextMessage ends the loop with an AssertionError.
        for (JsonNode msg; (msg = client.nextMessage(60)) != null;) {
            JsonNode job = msg.path("job");
            if ("JOB".equals(msg.path("type").asText()) && subtype.equals(msg.path("subtype").asText())
                    && jobId.equals(job.path("id").asText()) && (subtype.equals("DELETED") || FINISHED.contains(job.path("status").asText()))) {
                return job;
            }
        }
        throw new AssertionError("no JOB " + subtype + " message for " + jobId);
    }

    static JsonNode awaitJob(String jobId) {
        return awaitJob("UPDATED", jobId);
    }

    /** The id of an uploaded file in the listing. */
    static String fileId(String path) {
        // Searches only the SUBSTANCE upload listing and returns the id of the entry whose path
        // equals the given name.
        for (JsonNode file : client.ok(client.get("job/import/SUBSTANCE/UPLOAD")).path("files")) {
            if (path.equals(file.path("path").asText())) {
                return file.path("id").asText();
            }
        }
        throw new AssertionError("not listed: " + path);
    }

    static JsonNode byName(JsonNode jobs, String name) {
        // Returns the first job whose header name matches, so duplicate names resolve to the
        // earliest one.
        for (JsonNode job : jobs) {
            if (name.equals(job.path("header").path("name").asText())) {
                return job;
            }
        }
        throw new AssertionError("no job " + name + " in " + jobs);
    }

    static JsonNode standIn(String path) {
        HttpResponse<String> res = E2eClient.dataServer("GET", path, "application/json", null, new byte[0]);
        // Any non-200 answer becomes null, which the demo test uses to prove a deletion.
        return res.statusCode() == 200 ? E2eClient.json(res.body()) : null;
    }

    static JsonNode densityOnStandIn(String docId) {
        return standIn("raw/SUBSTANCE/" + substanceId + "/document/" + DENSITY + "/" + docId);
    }

    static int documentCount() {
        // l=-1 with this formatter lists all documents of the substance; only totalCount is read.
        return standIn("raw/SUBSTANCE/" + substanceId + "/documents?l=-1&formatter=iuclid6.DocumentSecuredRepresentation")
                .path("totalCount").asInt();
    }

    static Path wildflyHome() throws Exception {
        // Takes the first wildfly-* directory under ../.wildfly, resolved from the working
        // directory. Files.list gives no order, so with several matches any one may be chosen.
        try (Stream<Path> dirs = Files.list(Path.of(System.getProperty("user.dir"), "..", ".wildfly").normalize())) {
            return dirs.filter(d -> d.getFileName().toString().startsWith("wildfly-") && Files.isDirectory(d)).findFirst().orElseThrow();
        }
    }

    static void cli(String command) throws Exception {
        // Shifts the management port by the same offset as the HTTP port. For example, a base port
        // of 8180 gives 9990 + 100 = 10090.
        int mgmtPort = 9990 + URI.create(E2eClient.BASE).getPort() - 8080;
        // Output is merged with stderr and read fully before waitFor, and a non-zero exit code
        // fails with that output.
        Process p = new ProcessBuilder(wildflyHome().resolve("bin/jboss-cli.sh").toString(), "--connect",
                "--controller=localhost:" + mgmtPort, "--command=" + command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
    }

    @Test
    @Order(1)
    void uploadIefInChunksAndListIt() throws Exception {
        JsonNode done = E2eClient.json(upload("SUBSTANCE", "density.ief", "application/octet-stream", resource("density.ief")).body());
        assertEquals("SUCCESS", done.path("status").asText(), done.toString());

        JsonNode uploads = client.ok(client.get("job/import/SUBSTANCE/UPLOAD"));
        assertTrue(uploads.path("helpText").asText().contains("SUBSTANCE"), uploads.toString());
        // Exactly one file must be listed, so this test has to come before the other uploads in
        // this class.
        assertEquals(1, uploads.path("files").size(), uploads.toString());
        assertEquals("density.ief", uploads.path("files").get(0).path("path").asText());
        // No log exists until a job from this file has run; the fourth test checks that the flag
        // turns true.
        assertFalse(uploads.path("files").get(0).path("log").asBoolean());
    }

    @Test
    @Order(2)
    void uploadOfAnotherFileTypeIsRefused() throws Exception {
        HttpResponse<String> res = upload("SUBSTANCE", "notes.txt", "text/plain", "just text".getBytes());
        assertEquals(415, res.statusCode(), res.body());
        assertEquals("MEDIA_TYPE_UNSUPPORTED", E2eClient.json(res.body()).path("errorCode").asText(), res.body());
        // The refused file is not stored: the listing still holds only density.ief.
        assertEquals(1, client.ok(client.get("job/import/SUBSTANCE/UPLOAD")).path("files").size());
    }

    @Test
    @Order(3)
    void meta() {
        JsonNode meta = client.ok(client.post("job/import/SUBSTANCE/UPLOAD/meta", "{\"file\":\"density.ief\"}"));
        // The .ief content is detected as the CSV format.
        assertEquals("CSV", meta.path("format").asText(), meta.toString());
        assertEquals("1.2", meta.path("latestTemplateVersion").asText(), meta.toString());
        assertTrue(meta.path("meta").toString().contains("9.0.0"), meta.toString());
    }

    @Test
    @Order(4)
    void importListAndRunUnderASubstance() {
        JsonNode jobs = importFile("SUBSTANCE", "UPLOAD", "density.ief", substanceId);
        assertEquals(1, jobs.size(), jobs.toString());
        JsonNode job = jobs.get(0);
        String jobId = job.path("id").asText();
        assertEquals("NEW", job.path("status").asText(), job.toString());
        assertEquals("NEW", job.path("targetStatus").asText(), job.toString());
        assertEquals("Density at 20 C", job.path("header").path("name").asText(), job.toString());
        // The parent substance has no documents yet, so no candidate matches and the job stays
        // NEW.
        assertEquals(0, job.path("matchingCandidates").size(), job.toString());
        client.messagesUntil(m -> "IMPORT".equals(m.path("type").asText()));

        // The same job is found through four routes: all SUBSTANCE jobs, by parent, by upload file
        // id and by job id. A fresh substance's parent listing must be empty.
        assertEquals(jobId, client.ok(client.get("job/SUBSTANCE")).get(0).path("id").asText());
        assertEquals(jobId, client.ok(client.get("job/SUBSTANCE/parent/" + substanceId)).get(0).path("id").asText());
        assertEquals(0, client.ok(client.get("job/SUBSTANCE/parent/" + id(client.ok(client.post(
                "iuclid/entity/SUBSTANCE", "{\"name\":\"no jobs here\"}"))))).size());
        assertEquals(jobId, client.ok(client.get("job/SUBSTANCE/file/" + fileId("density.ief"))).get(0).path("id").asText());
        assertEquals("density.ief", client.ok(client.get("job/SUBSTANCE/" + jobId)).path("source").path("fileName").asText());

        JsonNode queued = client.ok(client.post("job/SUBSTANCE/parent/" + substanceId + "/run", ""));
        // The run answer reports EXECUTE right away; the final status arrives later as a JOB
        // message.
        assertEquals("EXECUTE", queued.get(0).path("status").asText(), queued.toString());
        JsonNode done = awaitJob(jobId);
        assertEquals("CREATED", done.path("status").asText(), done.toString());
        // The created document's id is kept for the candidate test in the fifth test.
        densityDocId = done.path("header").path("id").asText();

        JsonNode envelope = densityOnStandIn(densityDocId);
        assertNotNull(envelope, "document not on the stand-in");
        assertEquals("Density at 20 C", envelope.get(0).path("name").asText());
        JsonNode results = envelope.get(1).path("ResultsAndDiscussion");
        assertEquals(1.05, results.path("Density").path("value").asDouble(), envelope.toString());
        assertEquals("2293", results.path("Density").path("unit").path("code").asText(), envelope.toString());
        assertEquals("measured twice", envelope.get(1).path("AdministrativeData").path("Remarks").asText());

        List<String> log = new ArrayList<>();
        // The log endpoint takes the bare file name as its body and answers an array of text
        // lines.
        client.ok(client.post("job/import/SUBSTANCE/UPLOAD/log", "density.ief")).forEach(l -> log.add(l.asText()));
        assertTrue(log.stream().anyMatch(l -> l.contains("with status CREATED")), log.toString());
        assertTrue(client.ok(client.get("job/import/SUBSTANCE/UPLOAD")).path("files").get(0).path("log").asBoolean());
    }

    @Test
    @Order(5)
    void selectedCandidateIsUpdated() throws Exception {
        upload("SUBSTANCE", "density-remeasured.ief", "application/octet-stream", resource("density-remeasured.ief"));
        JsonNode job = importFile("SUBSTANCE", "UPLOAD", "density-remeasured.ief", substanceId).get(0);
        String jobId = job.path("id").asText();
        JsonNode candidate = job.path("matchingCandidates").get(0);
        // The document created in the fourth test is offered as a candidate, but it starts out not
        // selected.
        assertEquals(densityDocId, candidate.path("id").asText(), job.toString());
        assertFalse(candidate.path("selected").asBoolean(), job.toString());

        // Selecting the candidate switches the job's target from a new document to an update.
        JsonNode selected = client.ok(client.post("job/SUBSTANCE/" + jobId + "/candidate/" + densityDocId, ""));
        assertEquals("UPDATE", selected.path("targetStatus").asText(), selected.toString());
        assertTrue(selected.path("matchingCandidates").get(0).path("selected").asBoolean(), selected.toString());

        client.ok(client.post("job/SUBSTANCE/run", ""));
        JsonNode done = awaitJob(jobId);
        assertEquals("UPDATED", done.path("status").asText(), done.toString());
        JsonNode envelope = densityOnStandIn(densityDocId);
        assertEquals("Density remeasured", envelope.get(0).path("name").asText(), envelope.toString());
        assertEquals("measured three times", envelope.get(1).path("AdministrativeData").path("Remarks").asText(), envelope.toString());
        // The update replaced the document rather than adding one, so the substance still has
        // exactly one.
        assertEquals(1, documentCount());
    }

    @Test
    @Order(6)
    void unchangedReimportSelectsTheSameNamedDocumentAndChangesNothing() {
        JsonNode job = importFile("SUBSTANCE", "UPLOAD", "density-remeasured.ief", substanceId).get(0);
        // This time the candidate is already selected, and running the job changes nothing.
        assertEquals("UPDATE", job.path("targetStatus").asText(), job.toString());
        assertTrue(job.path("matchingCandidates").get(0).path("selected").asBoolean(), job.toString());

        client.ok(client.post("job/SUBSTANCE/run", ""));
        assertEquals("NOCHANGE", awaitJob(job.path("id").asText()).path("status").asText());
    }

    @Test
    @Order(7)
    void dependentsAndClearing() {
        // the follow-up row names the base row of the same import in its RelatedRecord docRef
        upload("SUBSTANCE", "density-related.ief", "application/octet-stream", resource("density-related.ief"));
        JsonNode jobs = importFile("SUBSTANCE", "UPLOAD", "density-related.ief", substanceId);
        // density-related.ief yields two jobs, found by header name.
        JsonNode base = byName(jobs, "Base run"), followUp = byName(jobs, "Follow-up run");
        String baseId = base.path("id").asText(), followUpId = followUp.path("id").asText();
        assertEquals("job=" + base.path("importId").asText(),
                followUp.path("entity").path("ResultsAndDiscussion").path("RelatedRecord").asText(), followUp.toString());
        // Only the base job has a dependant, and it is listed by the follow-up's importId.
        assertEquals("[\"" + followUp.path("importId").asText() + "\"]", client.ok(client.get("job/SUBSTANCE/" + baseId + "/dependent")).toString());
        assertEquals(0, client.ok(client.get("job/SUBSTANCE/" + followUpId + "/dependent")).size());

        JsonNode run = client.ok(client.post("job/SUBSTANCE/run", ""));
        assertEquals("EXECUTE", byName(run, "Base run").path("status").asText(), run.toString());
        // The follow-up waits as QUEUED while the base job executes.
        assertEquals("QUEUED", byName(run, "Follow-up run").path("status").asText(), run.toString());
        JsonNode baseDone = awaitJob(baseId), followUpDone = awaitJob(followUpId);
        assertEquals("CREATED", baseDone.path("status").asText(), baseDone.toString());
        assertEquals("CREATED", followUpDone.path("status").asText(), followUpDone.toString());
        // On the data server, the job reference in RelatedRecord has been replaced by the base
        // document's real id.
        JsonNode related = densityOnStandIn(followUpDone.path("header").path("id").asText()).get(1).path("ResultsAndDiscussion").path("RelatedRecord");
        assertEquals(baseDone.path("header").path("id").asText(), related.asText(), related.toString());

        String jobId = importFile("SUBSTANCE", "UPLOAD", "density.ief", substanceId).get(0).path("id").asText();
        // Deleting a single job answers 204 and sends a JOB DELETED message.
        assertEquals(204, client.delete("job/SUBSTANCE/" + jobId).statusCode());
        awaitJob("DELETED", jobId);
        assertEquals(0, client.ok(client.get("job/SUBSTANCE")).size());

        importFile("SUBSTANCE", "UPLOAD", "density.ief", substanceId);
        // The next two blocks clear jobs by parent and then all SUBSTANCE jobs, each time leaving
        // the listing empty.
        assertEquals(204, client.delete("job/SUBSTANCE/parent/" + substanceId).statusCode());
        assertEquals(0, client.ok(client.get("job/SUBSTANCE")).size());

        importFile("SUBSTANCE", "UPLOAD", "density.ief", substanceId);
        assertEquals(204, client.delete("job/SUBSTANCE").statusCode());
        assertEquals(0, client.ok(client.get("job/SUBSTANCE")).size());
    }

    @Test
    @Order(8)
    void serverFolderXmlAndJson() throws Exception {
        // Files are written straight into the server import folder, which the SERVER selection
        // lists.
        Path serverDir = wildflyHome().resolve("standalone/data/iip/import/server/SUBSTANCE");
        Files.createDirectories(serverDir);
        Files.write(serverDir.resolve("density-xml.ief"), resource("density-xml.ief"));
        Files.write(serverDir.resolve("density-json.ief"), resource("density-json.ief"));

        JsonNode files = client.ok(client.get("job/import/SUBSTANCE/SERVER")).path("files");
        assertTrue(files.toString().contains("density-xml.ief") && files.toString().contains("density-json.ief"), files.toString());
        // The format is read from the file's content: density-xml.ief reports XML.
        assertEquals("XML", client.ok(client.post("job/import/SUBSTANCE/SERVER/meta", "{\"file\":\"density-xml.ief\"}")).path("format").asText());

        for (String format : List.of("XML", "JSON")) {
            // File names are the format in lower case. For example, XML gives density-xml.ief,
            // whose document is named "Density from XML".
            JsonNode job = importFile("SUBSTANCE", "SERVER", "density-" + format.toLowerCase() + ".ief", substanceId).get(0);
            assertEquals("Density from " + format, job.path("header").path("name").asText(), job.toString());
            assertEquals("NEW", job.path("status").asText(), job.toString());
            assertEquals("2293", job.path("entity").path("ResultsAndDiscussion").path("Density").path("unit").path("code").asText(), job.toString());
            client.ok(client.post("job/SUBSTANCE/parent/" + substanceId + "/run", ""));
            JsonNode done = awaitJob(job.path("id").asText());
            assertEquals("CREATED", done.path("status").asText(), done.toString());
            assertEquals("Density from " + format, densityOnStandIn(done.path("header").path("id").asText()).get(0).path("name").asText());
        }
    }

    @Test
    @Order(9)
    void zipWithAttachment() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Closing the stream in the try block finishes the archive before toByteArray reads it.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (String name : List.of("density-attachment.ief", "report.txt")) {
                out.putNextEntry(new ZipEntry(name));
                out.write(resource(name));
                out.closeEntry();
            }
        }
        JsonNode done = E2eClient.json(upload("SUBSTANCE", "with-report.ief.zip", "application/zip", zip.toByteArray()).body());
        assertEquals("SUCCESS", done.path("status").asText(), done.toString());

        JsonNode job = importFile("SUBSTANCE", "UPLOAD", "with-report.ief.zip", substanceId).get(0);
        assertEquals("NEW", job.path("status").asText(), job.toString());
        client.ok(client.post("job/SUBSTANCE/run", ""));
        JsonNode finished = awaitJob(job.path("id").asText());
        assertEquals("CREATED", finished.path("status").asText(), finished.toString());

        // The report.txt entry in the zip became exactly one attachment of the new document,
        // holding the same text.
        JsonNode attachments = densityOnStandIn(finished.path("header").path("id").asText()).get(1).path("ResultsAndDiscussion").path("Attachments");
        assertEquals(1, attachments.size(), attachments.toString());
        HttpResponse<String> content = E2eClient.dataServer("GET", "raw/attachment/" + attachments.get(0).asText(), "application/json", null, new byte[0]);
        assertEquals(200, content.statusCode());
        assertEquals(new String(resource("report.txt")), content.body());
    }

    @Test
    @Order(10)
    void referenceSubstanceEntityCreatedThenUpdated() throws Exception {
        upload("REFERENCE_SUBSTANCE", "refsub.ief", "application/octet-stream", resource("refsub.ief"));
        // A reference substance has no parent, so no parentEntityId is sent. The job header
        // carries the name and the identifier.
        JsonNode job = importFile("REFERENCE_SUBSTANCE", "UPLOAD", "refsub.ief", null).get(0);
        assertEquals("1-propanol", job.path("header").path("name").asText(), job.toString());
        assertEquals("71-23-8", job.path("header").path("identifier").asText(), job.toString());
        client.ok(client.post("job/REFERENCE_SUBSTANCE/run", ""));
        JsonNode done = awaitJob(job.path("id").asText());
        assertEquals("CREATED", done.path("status").asText(), done.toString());
        String refSubId = done.path("header").path("id").asText();
        JsonNode body = standIn("raw/REFERENCE_SUBSTANCE/" + refSubId).get(1);
        // The stored Remarks keep their CRLF line break.
        assertEquals("first line\r\nsecond line", body.path("Remarks").asText(), body.toString());

        // the same CAS number again: the entity is the one candidate, selected; a changed body updates it
        upload("REFERENCE_SUBSTANCE", "refsub.ief", "application/octet-stream",
                new String(resource("refsub.ief")).replace("second line", "third line").getBytes());
        job = importFile("REFERENCE_SUBSTANCE", "UPLOAD", "refsub.ief", null).get(0);
        assertEquals(refSubId, job.path("matchingCandidates").get(0).path("id").asText(), job.toString());
        assertEquals("UPDATE", job.path("targetStatus").asText(), job.toString());
        client.ok(client.post("job/REFERENCE_SUBSTANCE/run", ""));
        assertEquals("UPDATED", awaitJob(job.path("id").asText()).path("status").asText());
        assertEquals("first line\r\nthird line", standIn("raw/REFERENCE_SUBSTANCE/" + refSubId).get(1).path("Remarks").asText());
    }

    @Test
    @Order(11)
    void demoModeLinksWhatARunCreatesAndDemoDeleteRemovesIt() throws Exception {
        upload("REFERENCE_SUBSTANCE", "refsub-demo.ief", "application/octet-stream", resource("refsub-demo.ief"));
        // Demo mode is on only while the import runs, and the finally block removes the property
        // even if the import fails.
        cli("/system-property=iuclid.demoMode:add(value=true)");
        JsonNode job;
        try {
            job = importFile("REFERENCE_SUBSTANCE", "UPLOAD", "refsub-demo.ief", null).get(0);
        } finally {
            cli("/system-property=iuclid.demoMode:remove");
        }
        String annotationId = job.path("demoModeAnnotationId").asText();
        // An import made in demo mode carries an annotation id.
        assertFalse(annotationId.isEmpty(), job.toString());
        client.ok(client.post("job/REFERENCE_SUBSTANCE/run", ""));
        JsonNode done = awaitJob(job.path("id").asText());
        assertEquals("CREATED", done.path("status").asText(), done.toString());
        String id = done.path("header").path("id").asText();
        JsonNode linked = standIn("raw/ANNOTATION/" + annotationId + "/links/annotates?l=-1&formatter=iuclid6.DocumentSecuredRepresentation");
        // After the run, the annotation links to the newly created reference substance.
        assertTrue(linked.toString().contains(id), linked.toString());

        // DELETE iuclid/demo answers one entry per removed entity; the loop keeps the last entry
        // with the created id.
        JsonNode deleted = client.ok(client.delete("iuclid/demo"));
        JsonNode entry = null;
        for (JsonNode d : deleted) {
            entry = id.equals(d.path("id").asText()) ? d : entry;
        }
        assertNotNull(entry, deleted.toString());
        assertEquals("2-propanol", entry.path("name").asText(), deleted.toString());
        assertTrue(entry.path("error").isMissingNode() || entry.path("error").isNull(), deleted.toString());
        // The reference substance is gone from the data server, so the GET no longer answers 200.
        assertEquals(null, standIn("raw/REFERENCE_SUBSTANCE/" + id));
    }
}
