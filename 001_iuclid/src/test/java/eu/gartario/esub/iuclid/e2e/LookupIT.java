/*
 * Exercises three read paths of the running server end to end: a docRef candidate search filtered
 * by text, an inventory look-up by number, and info and download for an attachment posted straight
 * to the data server. Each test creates its own data through the shared client. The response body
 * is passed as the assertion message, so a failure shows what the server sent.
 */
package eu.gartario.esub.iuclid.e2e;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/** Search for docRef candidates, inventory look-up, attachments stored in the stand-in. */
@Order(4)
class LookupIT {

    final E2eClient client = E2eClient.ready();

    @Test
    void searchReferenceSubstancesForADocRefField() {
        JsonNode substance = client.ok(client.post("iuclid/entity/SUBSTANCE", "{\"name\":\"search parent\"}"));
        client.ok(client.post("iuclid/entity/REFERENCE_SUBSTANCE", "{\"name\":\"ethyl acetate\"}"));
        client.ok(client.post("iuclid/entity/REFERENCE_SUBSTANCE", "{\"name\":\"methanol\"}"));
        String parentId = EntityIT.id(substance);

        // parentId doubles as sourceId, the path names the reference-substance field of SUBSTANCE,
        // and limit caps the result list at 10.
        JsonNode result = client.ok(client.post("iuclid/search", "{\"parentType\":\"SUBSTANCE\",\"parentId\":\"" + parentId
                + "\",\"sourceId\":\"" + parentId + "\",\"type\":\"SUBSTANCE\",\"path\":\"ReferenceSubstance.ReferenceSubstance\","
                + "\"text\":\"ethyl\",\"limit\":10}"));
        // Only "ethyl acetate" matches "ethyl", so searchCount is 1. totalCount also counts
        // non-matching candidates such as "methanol", and other tests on the same server may add
        // more, hence at least 2 rather than exactly 2.
        assertEquals(1, result.path("searchCount").asInt(), result.toString());
        assertTrue(result.path("totalCount").asInt() >= 2, result.toString());
        assertEquals("ethyl acetate", result.path("results").get(0).path("name").asText(), result.toString());
    }

    @Test
    void searchOnAFieldThatIsNoDocRefIsRefused() {
        // PublicName is a plain field, not a docRef, so any 4xx or 5xx answer passes.
        HttpResponse<String> res = client.post("iuclid/search", "{\"parentType\":\"SUBSTANCE\",\"type\":\"SUBSTANCE\","
                + "\"path\":\"PublicName\",\"text\":\"\",\"limit\":10}");
        assertTrue(res.statusCode() >= 400, res.body());
    }

    @Test
    void inventory() {
        JsonNode entry = client.ok(client.get("iuclid/inventory/200-578-6"));
        assertTrue(entry.toString().contains("200-578-6"), entry.toString());
    }

    @Test
    void attachmentInfoAndContent() throws Exception {
        byte[] content = "attached text for the e2e test".getBytes(StandardCharsets.UTF_8);
        // The RFC 5987 filename* form percent-encodes the space, so %20 must come back decoded as
        // "notes e2e.txt".
        HttpResponse<String> stored = E2eClient.dataServer("POST", "raw/attachment", "text/plain",
                "attachment;filename*=utf-8''notes%20e2e.txt", content);
        // Integer division accepts any 2xx code, e.g. 201 / 100 = 2.
        assertEquals(2, stored.statusCode() / 100, stored.body());
        String id = E2eClient.json(stored.body()).path("uuid").asText();

        JsonNode info = client.ok(client.get("iuclid/attachment/" + id + "/info"));
        assertEquals("notes e2e.txt", info.path("name").asText(), info.toString());
        assertEquals("text/plain", info.path("mimeType").asText(), info.toString());
        // Lower-casing the server value lets an upper- or lower-case hex MD5 match HexFormat's
        // lower-case output.
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(content)),
                info.path("md5").asText().toLowerCase(), info.toString());

        HttpResponse<byte[]> download = client.getBytes("iuclid/attachment/" + id);
        assertEquals(200, download.statusCode());
        assertArrayEquals(content, download.body());
        // orElse("") turns a missing header into a failed assertion instead of an exception.
        assertTrue(download.headers().firstValue("content-disposition").orElse("").contains("notes e2e.txt"));
    }
}
