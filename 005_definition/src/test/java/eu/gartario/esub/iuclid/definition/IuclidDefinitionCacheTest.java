package eu.gartario.esub.iuclid.definition;

import static eu.gartario.esub.iuclid.definition.cache.IuclidDefinitionCacheEvent.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import eu.gartario.esub.dataserver.DataServer;
import eu.gartario.esub.iuclid.DocumentDefinition;
import eu.gartario.esub.iuclid.client.IuclidClient;
import eu.gartario.esub.iuclid.client.dto.AboutInfo;
import eu.gartario.esub.iuclid.client.dto.DocumentViewDefinition;
import eu.gartario.esub.iuclid.client.dto.IuclidSettings;
import eu.gartario.esub.iuclid.client.dto.ViewDefinition;
import eu.gartario.esub.iuclid.client.dto.WorkingContext;
import eu.gartario.esub.iuclid.client.dto.WorkingContextAdmin;
import eu.gartario.esub.iuclid.client.entities.DocumentEnvelope;
import eu.gartario.esub.iuclid.client.entities.IuclidEntityType;
import eu.gartario.esub.iuclid.definition.cache.CustomViewDefinitionCache;
import eu.gartario.esub.iuclid.definition.cache.CustomWorkingCtxDefinitionCache;
import eu.gartario.esub.iuclid.definition.cache.IuclidDefinitionCache;
import eu.gartario.esub.iuclid.definition.cache.IuclidDefinitionCacheEvent;
import eu.gartario.esub.iuclid.definition.cache.IuclidDefinitionCacheObserver;
import eu.gartario.esub.iuclid.definition.intercept.ContentInterceptor;
import eu.gartario.esub.iuclid.definition.io.ImportSchemaValidator;
import eu.gartario.esub.iuclid.exceptions.IuclidClientException;
import eu.gartario.esub.iuclid.util.ExcelHelper;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;

/**
 * Builds the definition cache from the data-server stand-in and checks what the rest of the
 * application reads from it.
 */
class IuclidDefinitionCacheTest {

    private static final String DENSITY = "ENDPOINT_STUDY_RECORD.Density";
    private static final ObjectMapper om = new ObjectMapper();

    private static DataServer server;

    @TempDir
    Path tmp;

    @BeforeAll
    static void startServer() throws IOException {
        server = DataServer.start(0, "u", "p");
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @AfterEach
    void clearProperties() {
        System.clearProperty("iuclid.definition.cache");
        System.clearProperty("iuclid.definition.report");
    }

    @Test
    void addBuildsCacheReportsAndDocumentation() throws Exception {
        System.setProperty("iuclid.definition.report", "true");
        IuclidClient client = client(server.port());
        AboutInfo about = client.getAbout();
        IuclidDefinitionCache cache = newCache();
        List<IuclidDefinitionCacheEvent> events = record(cache, about.getVersion(), e -> { });

        IuclidDefinition def = cache.add(about, client);

        assertEquals(List.of(ADD, DOCUMENT_DEFINITIONS, PHRASEGROUPS, TREES, WORKING_CONTEXTS, FIELD_DESCRIPTIONS,
                REPORT_DEFINITIONS, REPORT_PHRASEGROUPS, REPORT_COMPOSITIONS, IEF_DOCUMENTATION, FINISH), events);
        assertTrue(cache.isFullyImported(about.getVersion()));
        Path versionDir = tmp.resolve("definitions").resolve(about.getVersion());
        for (String file : List.of("iuclid.definition.json", "iuclid.phrasegroup.json", "iuclid.tree.json",
                "iuclid.workingcontext.json", "iuclid.field.description.json", "iip.definition.9.0.0.xlsx",
                "iip.phrasegroup.9.0.0.xlsx", "iip.composition.9.0.0.xlsx")) {
            assertTrue(Files.exists(versionDir.resolve(file)), file);
            assertTrue(Files.exists(versionDir.resolve(file + ".hash")), file + ".hash");
        }
        Path docDir = versionDir.resolve("documentation");
        for (String file : List.of("SUBSTANCE.9.0.xlsx", "REFERENCE_SUBSTANCE.9.0.xlsx", DENSITY + ".9.0.xlsx", "documentation.hash")) {
            assertTrue(Files.exists(docDir.resolve(file)), file);
        }
        // the template lists the data protection children, but not the injected document name
        List<String> fieldPaths = templateFieldPaths(docDir.resolve(DENSITY + ".9.0.xlsx"));
        assertTrue(fieldPaths.contains("AdministrativeData.DataProtection.legislations"), fieldPaths.toString());
        assertFalse(fieldPaths.contains("name"), fieldPaths.toString());

        // interception: name entry for documents only, data protection children, blockRef selectBy
        JsonNode density = def.getTypeDefinitions().get(new IuclidTypeIdentifier(DENSITY));
        assertEquals("name", density.at("/contents/0/name").asText());
        assertEquals("false", density.at("/contents/0/iip/export").asText());
        assertEquals(List.of("confidentiality", "legislations", "justification"),
                names(entry(density, "AdministrativeData.DataProtection").get("contents")));
        assertEquals("ResultsAndDiscussion.Measurements.Type", entry(density, "ResultsAndDiscussion.KeyResult").at("/iip/selectBy").asText());
        assertEquals("ChemicalName", def.getTypeDefinitions().get(new IuclidTypeIdentifier("SUBSTANCE")).at("/contents/0/name").asText());
        assertEquals("AdministrativeData", def.getOriginDocumentDefinitions().get(DENSITY).getContents().get(0).get("name"));
        assertEquals("name", def.getDocumentDefinitions().get(DENSITY).getContents().get(0).get("name"));

        assertEquals(def.getDocumentDefinitions().keySet(), def.getAttachmentDefinitions().keySet());
        assertTrue(def.getAttachmentDefinitions().get("SUBSTANCE").isEmpty());
        assertEquals(Set.of("ResultsAndDiscussion.Attachments"), def.getAttachmentDefinitions().get(DENSITY).keySet());
        assertEquals(Set.of("PG_REL", "PG_UNIT", "PG_QUALIFIER", "DP_CONFIDENTIALITY", "DP_LEGISLATION"), def.getPhrasegroups().keySet());
        assertTrue(def.getPhrasegroups().get("PG_REL").stream().allMatch(p -> "PG_REL".equals(p.getParentCode())));
        assertEquals(2, def.getFieldDescriptions().get(DENSITY).size());
        assertFalse(def.getFieldDescriptions().containsKey("SUBSTANCE"));
        assertEquals(Set.of("COMPLETE.SUBSTANCE"), def.getTrees().keySet());
        assertEquals("COMPLETE_SUBSTANCE", def.getWorkingContextDefinitions().get(0).getIdentifier());
        assertEquals(def.getTypeDefinitions().size(), def.getSchema().getImportSchema().size());
    }

    @Test
    void restoreGivesSameDefinitionsAndCorruptFileIsRebuilt() throws Exception {
        IuclidClient client = client(server.port());
        AboutInfo about = client.getAbout();
        IuclidDefinition built = newCache().add(about, client);

        IuclidDefinitionCache restoring = newCache();
        List<IuclidDefinitionCacheEvent> events = record(restoring, about.getVersion(), e -> { });
        assertTrue(restoring.restoreCache(about.getVersion()));
        assertEquals(List.of(FINISH), events);
        IuclidDefinition restored = restoring.get(about.getVersion());
        assertEquals(built.getTypeDefinitions(), restored.getTypeDefinitions());
        assertEquals(built.getDocumentDefinitions().keySet(), restored.getDocumentDefinitions().keySet());
        assertEquals(built.getPhrasegroups().keySet(), restored.getPhrasegroups().keySet());
        assertTrue(restored.getPhrasegroups().get("PG_UNIT").stream().allMatch(p -> "PG_UNIT".equals(p.getParentCode())));
        assertEquals(built.getFieldDescriptions(), restored.getFieldDescriptions());
        assertEquals(built.getTrees().keySet(), restored.getTrees().keySet());
        assertEquals(built.getWorkingContextDefinitions().size(), restored.getWorkingContextDefinitions().size());
        assertEquals(built.getSchema().getImportSchema(), restored.getSchema().getImportSchema());
        assertTrue(restoring.isFullyImported(about.getVersion()));

        // a cache file that no longer matches its hash is not restored, and the next add rebuilds it
        Path treeFile = tmp.resolve("definitions").resolve(about.getVersion()).resolve("iuclid.tree.json");
        Files.writeString(treeFile, "{}");
        IuclidDefinitionCache corrupt = newCache();
        assertFalse(corrupt.restoreCache(about.getVersion()));
        List<IuclidDefinitionCacheEvent> rebuildEvents = record(corrupt, about.getVersion(), e -> { });
        corrupt.add(about, client);
        assertTrue(rebuildEvents.contains(DOCUMENT_DEFINITIONS));
        assertTrue(newCache().restoreCache(about.getVersion()));
    }

    @Test
    void generatedSchemaValidatesImportXml() throws Exception {
        IuclidDefinition def = build();
        String xml = """
                <?xml version="1.0" encoding="UTF-8"?>
                <ief xmlns="iip">
                  <meta>
                    <type>ENDPOINT_STUDY_RECORD.Density</type>
                    <name>Density at 20 C</name>
                    <templateVersion>1.0</templateVersion>
                    <iuclidVersion>9.0.0</iuclidVersion>
                  </meta>
                  <document>
                    <AdministrativeData>
                      <Reliability><value>1 (reliable without restriction)</value></Reliability>
                      <Remarks>measured twice</Remarks>
                    </AdministrativeData>
                    <ResultsAndDiscussion>
                      <Density><value>1.05</value><unit><value>g/cm³</value></unit></Density>
                      <MeasuredOn>2024-03-01</MeasuredOn>
                      <Glp>true</Glp>
                      <Temperature>20</Temperature>
                    </ResultsAndDiscussion>
                  </document>
                </ief>
                """;
        assertTrue(ImportSchemaValidator.validate(def.getSchema(), DENSITY, xml));

        assertThrows(SAXException.class, () -> ImportSchemaValidator.validate(def.getSchema(), DENSITY,
                xml.replace("<templateVersion>1.0", "<templateVersion>1.2")));
        assertThrows(SAXException.class, () -> ImportSchemaValidator.validate(def.getSchema(), DENSITY,
                xml.replace("<Temperature>20</Temperature>", "<Temperature>warm</Temperature>")));
        assertThrows(IllegalArgumentException.class, () -> ImportSchemaValidator.validate(def.getSchema(), "ENDPOINT_STUDY_RECORD.Unknown", xml));
    }

    @Test
    void contentInterceptorMovesNameAndWrapsConfidentiality() throws Exception {
        IuclidDefinition def = build();
        IuclidClient plain = client(server.port());
        IuclidClient intercepted = client(server.port());
        intercepted.setInterceptor(new ContentInterceptor(def));

        String substanceId = intercepted.createEntity(IuclidEntityType.SUBSTANCE, "My substance",
                om.readTree("{\"ChemicalName\":\"ethanol\"}")).getId();
        ObjectNode body = (ObjectNode) om.readTree("{\"name\":\"Density at 20 C\",\"AdministrativeData\":{\"Remarks\":\"measured twice\","
                + "\"DataProtection\":{\"confidentiality\":{\"code\":\"2\"}}}}");
        String docId = intercepted.createEntityDocument(IuclidEntityType.SUBSTANCE, substanceId, DENSITY, null, body).getId();

        // stored: name in the header only, confidentiality as bare code
        DocumentEnvelope stored = plain.getEntityDocumentEnvelope(IuclidEntityType.SUBSTANCE, substanceId, DENSITY, docId);
        assertEquals("Density at 20 C", stored.getHeader().getName());
        JsonNode storedBody = om.readTree(stored.getBody());
        assertFalse(storedBody.has("name"));
        assertEquals("2", storedBody.at("/AdministrativeData/DataProtection/confidentiality").textValue());

        // read: name in the body, confidentiality wrapped
        JsonNode readBody = om.readTree(intercepted.getEntityDocumentEnvelope(IuclidEntityType.SUBSTANCE, substanceId, DENSITY, docId).getBody());
        assertEquals("Density at 20 C", readBody.get("name").asText());
        assertEquals("2", readBody.at("/AdministrativeData/DataProtection/confidentiality/code").asText());

        // a picklist with remarks but no code is rejected before it is sent
        IuclidClientException ex = assertThrows(IuclidClientException.class, () -> intercepted.updateEntityDocument(
                IuclidEntityType.SUBSTANCE, substanceId, DENSITY, docId,
                om.readTree("{\"AdministrativeData\":{\"Reliability\":{\"remarks\":\"only remarks\"}}}")));
        assertTrue(ex.getMessage().contains("AdministrativeData.Reliability"), ex.getMessage());
    }

    @Test
    void customCachesPickUpViewAndWorkingContextFiles() throws Exception {
        IuclidClient client = client(server.port());
        AboutInfo about = client.getAbout();
        IuclidDefinitionCache cache = newCache();
        Files.createDirectories(tmp.resolve("views"));
        Files.writeString(tmp.resolve("views").resolve("density.json"), "{\"key\":\"density-view\",\"title\":\"Density\","
                + "\"definitions\":[{\"documentTypes\":[\"ENDPOINT_STUDY_RECORD.*\"],\"fields\":[\"ResultsAndDiscussion.Density\"]}]}");
        CustomViewDefinitionCache views = new CustomViewDefinitionCache(cache);
        CustomWorkingCtxDefinitionCache workingCtxs = new CustomWorkingCtxDefinitionCache(cache);

        IuclidDefinition def = cache.add(about, client);

        // the view is processed on the FINISH event against the type definitions of the version
        ViewDefinition view = views.getViewDefinitions(about.getVersion()).iterator().next();
        assertEquals("density.json", view.getFilename());
        DocumentViewDefinition docView = view.getDefinitions().get(0);
        assertEquals(List.of(DENSITY), docView.getDocumentTypes());
        Set<String> others = def.getDocumentDefinitions().keySet().stream().filter(t -> !DENSITY.equals(t)).collect(Collectors.toSet());
        assertEquals(others, Set.copyOf(docView.getExcludedDocumentTypes()));
        assertTrue(Files.exists(tmp.resolve("definitions").resolve(about.getVersion()).resolve("views").resolve("density-view.json")));

        // a stored working context file is read back as custom
        WorkingContextAdmin wca = new WorkingContextAdmin("my.json", def.getWorkingContextDefinitions().get(0),
                WorkingContext.map(IuclidEntityType.SUBSTANCE, def.getTrees().get("COMPLETE.SUBSTANCE")));
        workingCtxs.storeDefinition("my.json", wca);
        assertThrows(IOException.class, () -> workingCtxs.storeDefinition("../outside.json", wca));
        assertTrue(Files.exists(tmp.resolve("workingcontexts").resolve("my.json")));
        awaitNewProcessing(() -> workingCtxs.getWorkingCtxDefinitions(about.getVersion()).size() == 1);
        WorkingContextAdmin read = workingCtxs.getWorkingCtxDefinitions(about.getVersion()).iterator().next();
        assertEquals("my.json", read.getFilename());
        assertEquals("COMPLETE_SUBSTANCE", read.getDefinition().getIdentifier());
        assertTrue(read.getContext().isCustom());
        assertEquals("COMPLETE", read.getContext().getCode());
    }

    @Test
    void failedOrStoppedAddEndsInErrorAndLeavesVersionNotImported() throws Exception {
        AboutInfo about = om.readValue("{\"version\":\"9.9.9\"}", AboutInfo.class);

        // data server not reachable
        IuclidDefinitionCache cache = newCache();
        List<IuclidDefinitionCacheEvent> events = record(cache, "9.9.9", e -> { });
        IuclidClient unreachable = client(freePort());
        assertThrows(IuclidClientException.class, () -> cache.add(about, unreachable));
        assertEquals(List.of(ADD, DOCUMENT_DEFINITIONS, FINISH_ERROR), events);
        assertFalse(cache.contains("9.9.9"));
        assertFalse(cache.isFullyImported("9.9.9"));
        assertFalse(cache.isAdding("9.9.9"));
        assertFalse(cache.restoreCache("9.9.9"));

        // stopped while adding
        IuclidClient client = client(server.port());
        IuclidDefinitionCache stopping = newCache();
        List<IuclidDefinitionCacheEvent> stopEvents = record(stopping, "9.9.9", e -> {
            if (e == DOCUMENT_DEFINITIONS) {
                stopping.stop("9.9.9");
            }
        });
        assertThrows(IllegalStateException.class, () -> stopping.add(about, client));
        assertEquals(FINISH_ERROR, stopEvents.get(stopEvents.size() - 1));
        assertFalse(stopping.contains("9.9.9"));

        // a second add of the same version while one is running is refused
        IuclidDefinitionCache adding = newCache();
        List<Exception> nested = new ArrayList<>();
        record(adding, "9.9.9", e -> {
            if (e == ADD) {
                try {
                    adding.add(about, client);
                } catch (Exception ex) {
                    nested.add(ex);
                }
            }
        });
        assertNotNull(adding.add(about, client));
        assertEquals(1, nested.size());
        assertInstanceOf(IOException.class, nested.get(0));
        assertTrue(adding.contains("9.9.9"));
    }

    @Test
    void interceptionKeepsExistingNameAndDataProtectionContents() throws Exception {
        IuclidDefinition def = new IuclidDefinition("x", true);
        def.addDocumentDefinition(om.readValue("{\"identifier\":\"FLEXIBLE_RECORD.Sample\",\"version\":\"1\",\"contents\":["
                + "{\"name\":\"name\",\"type\":\"text\",\"mimeType\":\"text/plain\",\"maxLength\":2000},"
                + "{\"name\":\"DataProtection\",\"type\":\"dataProtection\",\"contents\":[{\"name\":\"own\",\"type\":\"text\",\"mimeType\":\"text/plain\"}]}]}",
                DocumentDefinition.class));
        JsonNode typeDef = def.getTypeDefinitions().get(new IuclidTypeIdentifier("FLEXIBLE_RECORD.Sample"));
        assertEquals(List.of("name", "DataProtection"), names(typeDef.get("contents")));
        assertEquals(2000, typeDef.at("/contents/0/maxLength").intValue());
        assertEquals(List.of("own"), names(typeDef.at("/contents/1/contents")));
        assertTrue(def.getAttachmentDefinitions().get("FLEXIBLE_RECORD.Sample").isEmpty());
    }

    private IuclidDefinition build() throws Exception {
        IuclidClient client = client(server.port());
        return newCache().add(client.getAbout(), client);
    }

    private IuclidDefinitionCache newCache() throws IOException {
        System.setProperty("iuclid.definition.cache", tmp.resolve("definitions").toString());
        return new IuclidDefinitionCache();
    }

    private static IuclidClient client(int port) {
        IuclidSettings settings = new IuclidSettings();
        settings.setUrl("http://127.0.0.1:" + port);
        settings.setUsername("u");
        settings.setPassword("p");
        IuclidClient client = new IuclidClient();
        client.setSettings(settings);
        return client;
    }

    private static List<IuclidDefinitionCacheEvent> record(IuclidDefinitionCache cache, String version,
            Consumer<IuclidDefinitionCacheEvent> action) {
        List<IuclidDefinitionCacheEvent> events = new ArrayList<>();
        cache.registerObserver(version, new IuclidDefinitionCacheObserver() {
            @Override
            public String getId() {
                return "test";
            }

            @Override
            public void next(String v, IuclidDefinitionCacheEvent event) {
                events.add(event);
                action.accept(event);
            }
        });
        return events;
    }

    private static JsonNode entry(JsonNode typeDef, String path) {
        JsonNode node = typeDef;
        for (String name : path.split("\\.")) {
            node = StreamSupport.stream(node.get("contents").spliterator(), false)
                    .filter(c -> name.equals(c.get("name").asText())).findFirst().orElseThrow();
        }
        return node;
    }

    private static List<String> names(JsonNode contents) {
        return StreamSupport.stream(contents.spliterator(), false).map(c -> c.get("name").asText()).collect(Collectors.toList());
    }

    private static List<String> templateFieldPaths(Path xlsx) throws IOException {
        ExcelHelper helper = new ExcelHelper();
        try (Workbook wb = WorkbookFactory.create(xlsx.toFile())) {
            Sheet sheet = wb.getSheet("IEF");
            for (Row row : sheet) {
                if ("Field Path".equals(helper.getCellAsString(row.getCell(0)))) {
                    List<String> paths = new ArrayList<>();
                    for (int i = 1; i < row.getLastCellNum(); i++) {
                        paths.add(helper.getCellAsString(row.getCell(i)));
                    }
                    return paths;
                }
            }
        }
        throw new AssertionError("no Field Path row in " + xlsx);
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * The folder watch re-reads the directory after a change; wait until that has happened.
     */
    private static void awaitNewProcessing(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
