/*
 * Runs the import, export, compare, paste and merge code in process against a locally started
 * DataServer, with one definition cache built in a temporary directory for the whole class. Setup
 * mirrors the server's start-up: it fetches about, restores or imports the definition cache, and
 * installs a ContentInterceptor. It then creates one substance and one literature entity, which
 * later tests use as parent and as reference. Each test builds documents through the client and
 * checks the resulting JSON, jobs, violations or exceptions. Test files come from the ief resource
 * folder.
 */
package eu.gartario.esub.iuclid.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import eu.gartario.esub.dataserver.DataServer;
import eu.gartario.esub.iuclid.client.IuclidClient;
import eu.gartario.esub.iuclid.client.dto.AboutInfo;
import eu.gartario.esub.iuclid.client.dto.AttachmentInfo;
import eu.gartario.esub.iuclid.client.dto.IuclidSettings;
import eu.gartario.esub.iuclid.client.entities.DocumentEnvelope;
import eu.gartario.esub.iuclid.client.entities.IuclidEntityType;
import eu.gartario.esub.iuclid.client.entities.IuclidItemType;
import eu.gartario.esub.iuclid.definition.IuclidDefinition;
import eu.gartario.esub.iuclid.definition.cache.IuclidDefinitionCache;
import eu.gartario.esub.iuclid.definition.intercept.ContentInterceptor;
import eu.gartario.esub.iuclid.definition.io.ImportSchemaValidator;
import eu.gartario.esub.iuclid.exceptions.IuclidException;
import eu.gartario.esub.iuclid.ext.DocumentExtension;
import eu.gartario.esub.iuclid.ext.DocumentExtensionResolver;
import eu.gartario.esub.iuclid.ext.DocumentViolationCode;
import eu.gartario.esub.iuclid.io.compare.DocumentCompareResult;
import eu.gartario.esub.iuclid.io.compare.DocumentCompareResultType;
import eu.gartario.esub.iuclid.io.compare.DocumentComparer;
import eu.gartario.esub.iuclid.io.edit.PasteEventDetails;
import eu.gartario.esub.iuclid.io.edit.PasteEventHandler;
import eu.gartario.esub.iuclid.io.edit.PasteEventResult;
import eu.gartario.esub.iuclid.io.json.JsonExporter;
import eu.gartario.esub.iuclid.io.json.JsonImporter;
import eu.gartario.esub.iuclid.io.util.DocumentMerger;
import eu.gartario.esub.iuclid.io.util.DocumentTraverseUtil;
import eu.gartario.esub.iuclid.io.xml.XmlExporter;
import eu.gartario.esub.iuclid.io.xml.XmlImporter;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the importers, exporters and content tools the way 001 does, against the data-server
 * stand-in with a definition cache built from it.
 */
class ImportExportTest {

	/**
	 * Document type key used both for client calls and as the key into the definition maps.
	 */
	private static final String DENSITY = "ENDPOINT_STUDY_RECORD.Density";
	/**
	 * Base content. Each test parses a fresh copy with json() or uses deepCopy, so changes made by
	 * one test never reach another.
	 */
	private static final String DENSITY_BODY = """
			{"AdministrativeData":{"Reliability":{"code":"1"},"Remarks":"measured twice"},
			 "ResultsAndDiscussion":{"Density":{"value":1.05,"unit":{"code":"2293"}},"MeasuredOn":"2024-03-01","Glp":true,"Temperature":20.0}}""";
	private static final ObjectMapper om = new ObjectMapper();

	/**
	 * Static so one directory serves the whole class, holding the definition cache and the
	 * exported files.
	 */
	@TempDir
	static Path tmp;
	private static DataServer server;
	private static IuclidClient client;
	private static IuclidDefinition def;
	private static String substanceId;
	private static String literatureKey;

	@BeforeAll
	static void startDataServerAndBuildCache() throws Exception {
		// Port 0 lets the server pick a free port, read back through server.port(). The user and
		// password must match the settings below.
		server = DataServer.start(0, "u", "p");
		IuclidSettings settings = new IuclidSettings();
		settings.setUrl("http://127.0.0.1:" + server.port());
		settings.setUsername("u");
		settings.setPassword("p");
		client = new IuclidClient();
		client.setSettings(settings);

		// as StartupListener and IuclidResource.about
		System.setProperty("iuclid.definition.cache", tmp.resolve("cache").toString());
		// Built after the system property is set, so the property already names the temporary
		// cache directory.
		IuclidDefinitionCache cache = new IuclidDefinitionCache();
		AboutInfo about = client.getAbout();
		// The cache is restored from its directory first. The second check then imports the
		// version through the client only if restoring left it incomplete.
		if (!cache.isFullyImported(about.getVersion())) {
			cache.restoreCache(about.getVersion());
		}
		if (!cache.isFullyImported(about.getVersion())) {
			cache.add(about, client);
		}
		def = cache.get(about.getVersion());
		// The interceptor needs the loaded definition, so it can only be set after the cache
		// lookup.
		client.setInterceptor(new ContentInterceptor(def));

		substanceId = client.createEntity(IuclidEntityType.SUBSTANCE, "Test substance", json("{\"ChemicalName\":\"Test substance\"}")).getId();
		// A null name is passed here. The reference key is the new id with "/0" appended, e.g.
		// "abc" becomes "abc/0", and this key is what the Literature arrays below hold.
		literatureKey = client.createEntity(IuclidEntityType.LITERATURE, null, json("{\"GeneralInfo\":{\"Name\":\"Smith 2020\"}}")).getId() + "/0";
	}

	@AfterAll
	static void stopDataServer() {
		server.stop();
	}

	@Test
	void importsCsvXmlAndJsonFilesIntoJobs() throws Exception {
		ObjectNode density = json(DENSITY_BODY);
		// importSingle already asserts exactly one job with no errors or violations.
		ImportJob csvDoc = importSingle("density.ief", IuclidEntityType.SUBSTANCE, substanceId);
		assertEquals(DENSITY, csvDoc.getEntityType());
		assertEquals("Density at 20 C", csvDoc.getIdentifier());
		ObjectNode withLiterature = density.deepCopy();
		((ObjectNode) withLiterature.get("ResultsAndDiscussion")).putArray("Literature").add(literatureKey);
		// The CSV file also fills Literature, so the expected JSON is the base content plus that
		// one-element array.
		assertEquals(withLiterature, csvDoc.getJson());
		// the same file saved in ISO 8859-1, and a row that ends before its last column
		assertEquals(withLiterature, importSingle("density-latin1.ief", IuclidEntityType.SUBSTANCE, substanceId).getJson());
		ObjectNode concluded = density.deepCopy();
		((ObjectNode) concluded.get("ResultsAndDiscussion")).put("Conclusions", "as expected");
		// The short row supplies Conclusions and no Literature, so only Conclusions is added to
		// the base content.
		assertEquals(concluded, importSingle("density-short-row.ief", IuclidEntityType.SUBSTANCE, substanceId).getJson());

		assertEquals(density, importSingle("density-xml.ief", IuclidEntityType.SUBSTANCE, substanceId).getJson());

		// Reference substances are imported without a parent, hence the null parent id.
		ImportJob csvEntity = importSingle("refsub.ief", IuclidEntityType.REFERENCE_SUBSTANCE, null);
		// In the text block "\\r\\n" becomes the JSON escape \r\n, so the expected Remarks holds a
		// CR LF line break.
		assertEquals(json("""
				{"ReferenceSubstanceName":"ethanol","Inventory":{"CASNumber":"64-17-5","CASName":"Ethanol"},"Remarks":"first line\\r\\nsecond line"}"""),
				csvEntity.getJson());

		ImportJob jsonEntity = importSingle("refsub-json.ief", IuclidEntityType.REFERENCE_SUBSTANCE, null);
		assertEquals(json("{\"ReferenceSubstanceName\":\"ethanol\",\"Inventory\":{\"CASNumber\":\"64-17-5\",\"CASName\":\"Ethanol\"}}"),
				jsonEntity.getJson());
	}

	@Test
	void wrongCellGivesViolation() throws Exception {
		// A bad Glp cell still yields one job. The job is flagged with a BOOLEAN_FORMAT violation
		// at ResultsAndDiscussion.Glp rather than failing the import.
		List<ImportJob> jobs = importFile("density-wrong-cell.ief", IuclidEntityType.SUBSTANCE, substanceId);
		assertEquals(1, jobs.size());
		assertTrue(jobs.get(0).hasViolationErrors());
		assertTrue(jobs.get(0).getExtension().containsViolation("ResultsAndDiscussion.Glp", DocumentViolationCode.BOOLEAN_FORMAT));
	}

	@Test
	void exportsCsvXmlAndJsonAndReimportsCsv() throws Exception {
		ObjectNode body = json(DENSITY_BODY);
		((ObjectNode) body.get("ResultsAndDiscussion")).putArray("Literature").add(literatureKey);
		// The stored document includes the literature key, so the round trips below must carry a
		// reference too.
		String docId = createDensity("Exported density", body);

		// as ExportController.create
		DocumentEnvelope docEnv = client.getEntityDocumentEnvelope(IuclidEntityType.SUBSTANCE, substanceId, DENSITY, docId);
		ObjectNode docContent = (ObjectNode) om.readTree(docEnv.getBody());
		new ContentInterceptor(def).interceptExport(docEnv.getHeader(), docContent);
		// Attachment ids are found through DENSITY's attachment definitions, and their infos are
		// then fetched in one call.
		Map<String, AttachmentInfo> attInfos = client.getAttachmentInfos(
				DocumentTraverseUtil.getAttachmentsIdsByDefinitions(def.getAttachmentDefinitions().get(DENSITY), docContent));
		List<ExportDocument> docs = List.of(new ExportDocument(docId, def.getDocumentDefinitions().get(DENSITY), docEnv.getHeader(), docContent, attInfos));
		DocumentEnvelope parentEnv = client.getEntityEnvelope(IuclidEntityType.SUBSTANCE, substanceId);
		// The parent export document has no attachments, hence the empty map.
		ExportDocument parent = new ExportDocument(substanceId, def.getDocumentDefinitions().get("SUBSTANCE"), parentEnv.getHeader(), om.readTree(parentEnv.getBody()), Map.of());

		Path csvFile = tmp.resolve("export.ief");
		Files.writeString(csvFile, new Exporter(client, def).generate(docs, parent));
		// Re-importing the CSV export must reproduce the stored body exactly, literature key
		// included.
		List<ImportJob> reimported = new Importer(client, IuclidEntityType.SUBSTANCE, substanceId, null, def).importFile(new ImportFilePath(tmp, csvFile));
		assertEquals(1, reimported.size());
		assertEquals(body, reimported.get(0).getJson());

		// Only one document is exported, so the test takes the first value of the returned map.
		String xml = new XmlExporter(client, def).generate(docs, parent).values().iterator().next();
		assertTrue(ImportSchemaValidator.validate(def.getSchema(), DENSITY, xml));
		assertTrue(xml.contains("<parent>"));

		String jsonExport = new JsonExporter(client, def).generate(docs, parent).values().iterator().next();
		JsonNode exported = om.readTree(jsonExport);
		assertEquals(substanceId, exported.at("/meta/parent/id").asText());
		// JSON pointers read the parent id from the meta block and a field from the document
		// block.
		assertEquals("measured twice", exported.at("/document/AdministrativeData/Remarks").asText());
		// the JSON export imports again through the schema check (arrays as repeated elements)
		Path jsonFile = tmp.resolve("export-json.ief");
		Files.writeString(jsonFile, jsonExport);
		// Unlike importFiles, importFile here returns one job, whose errors are listed if the
		// assertion fails.
		ImportJob jsonJob = new JsonImporter(client, IuclidEntityType.SUBSTANCE, substanceId, null, def).importFile(new ImportFilePath(tmp, jsonFile));
		assertFalse(jsonJob.hasErrors(), () -> jsonJob.getErrors().toString());
	}

	@Test
	void comparesTwoDocuments() throws Exception {
		String docId1 = createDensity("Compare 1", json(DENSITY_BODY));
		ObjectNode body2 = json(DENSITY_BODY);
		((ObjectNode) body2.get("AdministrativeData")).put("Remarks", "measured once");
		((ObjectNode) body2.get("ResultsAndDiscussion")).remove("Glp");
		// The second document differs from the first by a changed Remarks and a missing Glp;
		// everything else is equal.
		String docId2 = createDensity("Compare 2", body2);

		// as ContentResource.compare
		JsonNode docNode1 = client.getByUuid(docId1).getRaw();
		JsonNode docNode2 = client.getByUuid(docId2).getRaw();
		DocumentExtensionResolver resolver = new DocumentExtensionResolver(client, def, Set.of(IuclidItemType.Attachment));
		resolver.resolveEnvelopeExtension(docNode1);
		resolver.resolveEnvelopeExtension(docNode2);
		// Both envelopes are resolved first, then compared against DENSITY's definition.
		DocumentCompareResult result = new DocumentComparer(def.getDocumentDefinitions().get(DENSITY), docNode1, docNode2).compare();

		assertEquals(DocumentCompareResultType.UNEQUAL, result.getDiffPaths().get("AdministrativeData.Remarks"));
		// Glp exists only in the first document, hence EMPTY_SECOND. Equal fields such as
		// Temperature get no diffPaths entry.
		assertEquals(DocumentCompareResultType.EMPTY_SECOND, result.getDiffPaths().get("ResultsAndDiscussion.Glp"));
		assertFalse(result.getDiffPaths().containsKey("ResultsAndDiscussion.Temperature"));
	}

	@Test
	void pastesIntoTabularBlockAndRefusesPasteOutsideBlock() throws Exception {
		String docId = createDensity("Paste target", json(DENSITY_BODY));
		PasteEventHandler handler = new PasteEventHandler(client, def);
		PasteEventDetails details = new PasteEventDetails();
		details.setParentType("SUBSTANCE");
		details.setParentId(substanceId);
		details.setDocumentType(DENSITY);
		details.setDocumentId(docId);
		// Targets the Measurements block, with the pasted columns starting at its Type field.
		details.setPath("ResultsAndDiscussion.Measurements");
		details.setField("Type");
		// Two tab-separated rows of three cells, where the second row leaves its middle cell
		// empty.
		details.setContent("measured\t>= 1 <= 2 g/cm³\t3\ncalculated\t\t4\n");

		PasteEventResult result = handler.paste(details);
		assertEquals(List.of("Type", "Value", "Replicates"), List.of(result.getColumnNames()));
		JsonNode rows = result.getEnvelope().get(0);
		assertEquals(2, rows.size());
		assertEquals("1", rows.get(0).at("/Type/code").asText());
		// The range text ">= 1 <= 2 g/cm³" must give a lower value of 1.0, and the second row's
		// "4" must become the integer Replicates.
		assertEquals(1.0, rows.get(0).at("/Value/lowerValue").asDouble());
		assertEquals(4, rows.get(1).get("Replicates").asInt());

		// Temperature is a single field, not a block, so the same details must now be refused.
		details.setPath("ResultsAndDiscussion.Temperature");
		IuclidException refused = assertThrows(IuclidException.class, () -> handler.paste(details));
		assertTrue(refused.getMessage().contains("Pasting is only supported in blocks"), refused::getMessage);
	}

	@Test
	void mergesMergeJobIntoExistingDocument() throws Exception {
		String docId = createDensity("Merge target", json(DENSITY_BODY));
		ImportJob mergeJob = importSingle("merge-xml.ief", IuclidEntityType.SUBSTANCE, substanceId);
		// The XML file marks its job as MERGE instead of a new document.
		assertEquals(ImportActionTypes.MERGE, mergeJob.getAction());

		// as JobCreatedMDB for a MERGE job with a selected candidate
		JsonNode typeDef = om.readTree(client.getItemDefinition(DENSITY));
		JsonNode existing = om.readTree(client.getEntityDocumentEnvelope(IuclidEntityType.SUBSTANCE, substanceId, DENSITY, docId).getBody());
		// Merging into the stored document must change only Remarks, so the expected node is the
		// stored one with that field replaced.
		JsonNode merged = DocumentMerger.merge(typeDef, existing, mergeJob.getJson());

		ObjectNode expected = (ObjectNode) existing.deepCopy();
		((ObjectNode) expected.get("AdministrativeData")).put("Remarks", "measured three times");
		assertEquals(expected, merged);

		JsonNode tabular = json("{\"ResultsAndDiscussion\":{\"Measurements\":[{\"Replicates\":2}]}}");
		// Merge content that reaches into the Measurements block is rejected with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> DocumentMerger.merge(typeDef, existing, tabular));
	}

	@Test
	void resolvesAttachmentAndReferenceExtension() throws Exception {
		Path file = tmp.resolve("report.txt");
		Files.writeString(file, "measurement report", StandardCharsets.UTF_8);
		String attKey = client.createAttachment(file).getKey();
		ObjectNode body = json(DENSITY_BODY);
		((ObjectNode) body.get("AdministrativeData")).putObject("Reliability").put("code", "99");
		ObjectNode results = (ObjectNode) body.get("ResultsAndDiscussion");
		results.putArray("Attachments").add(attKey);
		results.putArray("Literature").add(literatureKey);
		String docId = createDensity("With extension", body);

		JsonNode env = client.getByUuid(docId).getRaw();
		DocumentExtension ext = new DocumentExtensionResolver(client, def).resolveEnvelopeExtension(env);

		// Resolving must leave the raw envelope at four top-level fields.
		assertEquals(4, env.size());
		assertTrue(ext.getDetails().containsKey(IuclidItemType.Attachment, attKey));
		// Detail entries are keyed by item type name and then item key, each carrying the resolved
		// name.
		assertEquals("report.txt", ext.getDetails().get(IuclidItemType.Attachment.getName()).get(attKey).get("name").asText());
		assertEquals("Smith 2020", ext.getDetails().get(IuclidItemType.DocumentReference.getName()).get(literatureKey).get("name").asText());
		assertTrue(ext.containsViolation("AdministrativeData.Reliability", DocumentViolationCode.PICKLIST_VALUE_UNKNOWN));
	}

	/** As IuclidJobImporter.importFileAsJobs for a single, unzipped file. */
	private static List<ImportJob> importFile(String name, IuclidEntityType entityType, String parentId) throws Exception {
		// The file is read from the ief folder on the test classpath, and its own directory serves
		// as the import root.
		Path filePath = Paths.get(ImportExportTest.class.getResource("/ief/" + name).toURI());
		ImportFilePath iFilePath = new ImportFilePath(filePath.getParent(), filePath);
		// The meta read from the file picks the importer. XML and JSON formats use importFiles,
		// and every other format uses Importer.importFile.
		CommonImportExportMeta meta = new CommonImporter(def).getMeta(client, entityType, filePath);
		return switch (meta.getFormat()) {
			case XML -> new XmlImporter(client, entityType, parentId, null, def).importFiles(List.of(iFilePath), null);
			case JSON -> new JsonImporter(client, entityType, parentId, null, def).importFiles(List.of(iFilePath), null);
			default -> new Importer(client, entityType, parentId, null, def).importFile(iFilePath, null);
		};
	}

	private static ImportJob importSingle(String name, IuclidEntityType entityType, String parentId) throws Exception {
		List<ImportJob> jobs = importFile(name, entityType, parentId);
		assertEquals(1, jobs.size(), name);
		ImportJob job = jobs.get(0);
		assertFalse(job.hasErrors(), () -> name + ": " + job.getErrors());
		assertFalse(job.hasViolationErrors(), () -> name + ": " + job.getExtension().getViolations());
		return job;
	}

	/**
	 * Returns the id of the new DENSITY document under the shared substance.
	 */
	private static String createDensity(String name, ObjectNode body) throws Exception {
		return client.createEntityDocument(IuclidEntityType.SUBSTANCE, substanceId, DENSITY, name, body).getId();
	}

	private static ObjectNode json(String text) throws Exception {
		// The cast throws ClassCastException if the text is not a JSON object.
		return (ObjectNode) om.readTree(text);
	}
}
