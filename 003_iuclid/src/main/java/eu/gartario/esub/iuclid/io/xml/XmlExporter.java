/*
 * Turns a batch of export documents into XML strings that pass schema validation, keyed by
 * document header. For each document, generate builds a JSON tree with a "meta" node and a
 * "document" node. The document node comes from getContent, which walks the entity against its
 * type definition and collects document-reference placeholders along the way. After every document
 * is walked, resolveDocumentReferences fills those placeholders from envelopes fetched through the
 * client, kept in a per-instance UUID cache that is never cleared. write then serializes each tree
 * under an "ief" root, adds namespace and schema-location attributes, and validates the result.
 * Each generate call stores its observer on the instance for progress events.
 */
package eu.gartario.esub.iuclid.io.xml;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.ser.ToXmlGenerator;

import eu.gartario.esub.iuclid.client.IuclidClient;
import eu.gartario.esub.iuclid.client.entities.DocumentEnvelope;
import eu.gartario.esub.iuclid.client.entities.DocumentHeader;
import eu.gartario.esub.iuclid.client.entities.IuclidItemType;
import eu.gartario.esub.iuclid.definition.DefinitionEntry;
import eu.gartario.esub.iuclid.definition.IuclidDefinition;
import eu.gartario.esub.iuclid.definition.IuclidTypeIdentifier;
import eu.gartario.esub.iuclid.definition.intercept.ContentInterceptor;
import eu.gartario.esub.iuclid.definition.io.ImportSchemaValidator;
import eu.gartario.esub.iuclid.definition.util.DefinitionJsonUtil;
import eu.gartario.esub.iuclid.exceptions.IEFError;
import eu.gartario.esub.iuclid.exceptions.IEFException;
import eu.gartario.esub.iuclid.io.ExportDocument;
import eu.gartario.esub.iuclid.io.ExportDocumentReference;
import eu.gartario.esub.iuclid.io.ExporterEvent;
import eu.gartario.esub.iuclid.io.ExporterObserver;
import eu.gartario.esub.iuclid.io.exporter.DocumentRefTypeExporter;
import eu.gartario.esub.iuclid.io.exporter.GeneralTypeExporter;
import eu.gartario.esub.iuclid.io.resolver.ImportBlockReferenceResolver;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import org.apache.commons.lang3.StringUtils;
import org.apache.ws.commons.schema.XmlSchemaSerializer;
import org.xml.sax.SAXException;

public class XmlExporter {

    public static final String SCHEMA_LOCATION_ATTRIBUTE = "schemaLocation";
    private final IuclidClient iuclidClient;
    private final IuclidDefinition definition;
    /**
     * Holds only envelopes that were fetched successfully, so a UUID whose lookup failed is
     * fetched again next time; entries survive across generate calls on the same instance.
     */
    private final Map<String, DocumentEnvelope> docRefsByIdCache = new HashMap<>();
    private final ObjectMapper om = new ObjectMapper();
    private final ContentInterceptor contentInterceptor;
    private final ImportBlockReferenceResolver blockRefResolver;
    /**
     * Replaced on every generate call, possibly with null, which turns sendEvent into a no-op.
     */
    private ExporterObserver observer;

    public XmlExporter(IuclidClient iuclidClient, IuclidDefinition definition) {
        this.iuclidClient = iuclidClient;
        this.definition = definition;
        this.contentInterceptor = new ContentInterceptor(definition);
        // Built once and handed to every GeneralTypeExporter that getContent creates.
        this.blockRefResolver = new ImportBlockReferenceResolver(iuclidClient, definition.getTypeDefinitions(), definition.getPhrasegroups());
    }

    /**
     * The overloads pass null for whatever is absent: no observer means no events, and no parent
     * means the documents are top-level entities reported as ENTITIES rather than DOCUMENTS.
     */
    public Map<DocumentHeader, String> generate(List<ExportDocument> exportDocs)
            throws IOException, XmlSchemaSerializer.XmlSchemaSerializerException, SAXException {
        return generate(exportDocs, null);
    }

    public Map<DocumentHeader, String> generate(ExporterObserver observer, List<ExportDocument> exportDocs)
            throws IOException, XmlSchemaSerializer.XmlSchemaSerializerException, SAXException {
        return generate(observer, exportDocs, null);
    }

    public Map<DocumentHeader, String> generate(List<ExportDocument> exportDocs, ExportDocument parent)
            throws IOException, XmlSchemaSerializer.XmlSchemaSerializerException, SAXException {
        return generate(null, exportDocs, parent);
    }

    public Map<DocumentHeader, String> generate(ExporterObserver observer, List<ExportDocument> exportDocs, ExportDocument parent)
            throws IOException, XmlSchemaSerializer.XmlSchemaSerializerException, SAXException {
        this.observer = observer;
        // The initial event reports 0 of the list size, so an empty list yields a start and an end
        // event both at 0 of 0.
        sendEvent(parent == null ? ExporterEvent.ENTITIES : ExporterEvent.DOCUMENTS, 0, exportDocs.size());
        List<XmlExportTypeData> exportTypeData = new ArrayList<>();

        for (ExportDocument exportDoc : exportDocs) {
            // The template version is fixed at "1.0", the IUCLID version comes from the client,
            // and the document's own UUID becomes the iuclidId.
            XmlImportExportMeta meta = new XmlImportExportMeta(
                exportDoc.getTypeDefinition().getIdentifier(),
                exportDoc.getName(),
                "1.0",
                iuclidClient.getVersion(),
                exportDoc.getUUID());
            // Only nested documents carry a parent block; for top-level entities it stays null and
            // is left out of the output.
            if (parent != null) {
                meta.setParent(new XmlImportExportMetaParent(
                    parent.getHeader().getDefinition(),
                    parent.getUUID(),
                    parent.getName()));
            }

            // The type definition is turned into a JSON tree so DefinitionJsonUtil can look up
            // entries by dotted path.
            JsonNode typeDefJson = om.valueToTree(exportDoc.getTypeDefinition());
            Set<String> blockRefTypes = DefinitionJsonUtil.getBlockRefTypesInDefinition(typeDefJson);
            List<ExportDocumentReference> exportDocRefs = new ArrayList<>();

            ObjectNode exportDocNode = om.createObjectNode();
            ObjectNode metaNode = buildMeta(meta, exportDoc.getHeader());
            exportDocNode.set("meta", metaNode);
            ObjectNode exportEntity = (ObjectNode)exportDoc.getEntity();
            // Called before getContent reads the entity, so the walk sees the entity as it is
            // after interception.
            contentInterceptor.interceptExport(exportDoc.getHeader(), exportEntity);
            // The empty path addresses the root of the type definition.
            exportDocNode.set("document", getContent(exportDoc, typeDefJson, blockRefTypes, "", exportEntity, exportDocRefs));
            XmlExportTypeData exportData = new XmlExportTypeData(
                exportDoc.getHeader(),
                exportDoc.getTypeDefinition(),
                exportDoc.getName(),
                blockRefTypes,
                exportDocNode
            );
            exportData.getDocumentReferences().addAll(exportDocRefs);
            exportTypeData.add(exportData);
            // Progress is reported every 50 documents; for 120 documents, events fire at 50 and
            // 100, and the event after the loop reports 120.
            if (exportTypeData.size() % 50 == 0) {
                sendEvent(parent == null ? ExporterEvent.ENTITIES : ExporterEvent.DOCUMENTS, exportTypeData.size(), exportDocs.size());
            }
        }
        sendEvent(parent == null ? ExporterEvent.ENTITIES : ExporterEvent.DOCUMENTS, exportTypeData.size(), exportDocs.size());
        // The nodes held by each ExportDocumentReference are the same instances placed in the
        // document trees, so resolution must finish before write serializes them.
        resolveDocumentReferences(exportTypeData);
        return write(exportTypeData);
    }

    private Map<DocumentHeader, String> write(List<XmlExportTypeData> exportTypeData)
            throws IOException, XmlSchemaSerializer.XmlSchemaSerializerException, SAXException {
        Map<DocumentHeader, String> contentByHeader = new HashMap<>();
        for (XmlExportTypeData exportData : exportTypeData) {

            // A new mapper is created for each document, with the XML declaration turned on and
            // the root element named "ief".
            XmlMapper mapper = new XmlMapper();
            mapper.configure(ToXmlGenerator.Feature.WRITE_XML_DECLARATION, true);
            String contentXml = mapper
                    .writerWithDefaultPrettyPrinter()
                    .withRootName("ief")
                    .writeValueAsString(exportData.getContent());

            // Runs before validation, so the validated string already has the namespace and
            // schemaLocation attributes.
            contentXml = rewriteMetaAttributes(iuclidClient.getVersion(), exportData.getDocHeader(), contentXml);

            try {
                ImportSchemaValidator.validate(
                        this.definition.getSchema(),
                        exportData.getDocHeader().getDefinition(),
                        contentXml);
            }
            catch(Exception e) {
                // Any validation failure is rethrown as IOException naming the document type and
                // name, which stops the whole batch.
                throw new IOException("Failed to validate schema for document type <"
                        + exportData.getDocHeader().getDefinition()
                        + "> with name <"
                        + exportData.getName()
                        + ">: " + e.getMessage(), e);
            }

            // Documents with equal headers share one map entry, and the later one wins.
            contentByHeader.put(exportData.getDocHeader(), contentXml);
        }
        return contentByHeader;
    }

    /**
     * With definition D and version V the schema path is "xsd/D.V.import.xsd".
     */
    private String rewriteMetaAttributes(String version, DocumentHeader header, String contentXml) {
        // rewrite root tag attributes to comply with schema
        String xsdFilename = "xsd/" + header.getDefinition() + "." + version + ".import.xsd";
        StringJoiner sj = new StringJoiner(" ");
        sj.add("xmlns=\"iip\"");
        sj.add("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
        sj.add("xsi:schemaLocation=\"iip " + xsdFilename + "\"");
        // Only the first "<ief>" changes; it is the root's opening tag, because only the XML
        // declaration comes before it.
        return contentXml.replaceFirst("<ief>", "<ief " + sj.toString() + ">");
    }

    /**
     * Appends four custom lines: the creation tool, the generation time as an ISO-8601 instant,
     * and the created and modified values. The meta is then converted through its Jackson
     * annotations, so property order and exclusions follow XmlImportExportMeta.
     */
    private ObjectNode buildMeta(XmlImportExportMeta meta, DocumentHeader header) {
        meta.getCustom().add(header.getCreationTool());
        meta.getCustom().add("Generated at " + Instant.now().toString());
        meta.getCustom().add("CreatedOn: " + header.getCreatedOn());
        meta.getCustom().add("ModifiedOn: " + header.getModifiedOn());
        return (ObjectNode)om.valueToTree(meta);
    }

    /**
     * Recursively converts one node at a dotted path and returns null for types it does not
     * export. Callers drop null results. Document references found along the way are added to
     * exportDocRefs.
     */
    private JsonNode getContent(ExportDocument exportDoc, JsonNode typeDef, Set<String> blockRefTypes, String path, JsonNode content, List<ExportDocumentReference> exportDocRefs) {
        // An empty path splits into one empty segment; when no entry is found, the node is treated
        // as a block.
        ObjectNode contentDef = (ObjectNode)DefinitionJsonUtil.getEntryDefinition(typeDef, path.split("\\."));
        DefinitionEntry contentDefEntry = contentDef == null ? null : new DefinitionEntry(DefinitionJsonUtil.getParentPath(path), contentDef);
        String type = contentDef == null ? IuclidItemType.Block.getName() : contentDef.get("type").asText();

        // Every element of a repeated block is walked with the same path, because all elements
        // share one definition entry.
        if (IuclidItemType.Block.is(type) && content.isArray()) {
            ArrayNode blockMultiNode = om.createArrayNode();
            for(JsonNode blockNode : (ArrayNode)content) {
                JsonNode blockChildNode = getContent(exportDoc, typeDef, blockRefTypes, path, blockNode, exportDocRefs);
                if (blockChildNode != null) {
                    blockMultiNode.add(blockChildNode);
                }
            }
            return blockMultiNode;
        }

        JsonNode docTypeDef = definition.getTypeDefinitions().get(new IuclidTypeIdentifier(exportDoc.getTypeDefinition()));
        // A new exporter is created on every call, including each leaf field.
        var typeExporter = new GeneralTypeExporter(
                exportDoc.getAttachments(),
                blockRefResolver,
                docTypeDef,
                exportDoc.getEntity(),
                definition.getPhrasegroups()
        );
        // Types the general exporter handles are leaves and are exported without further
        // recursion.
        if (typeExporter.isExportingType(type)) {
            return typeExporter.exportNode(contentDef, content);
        }
        else if (IuclidItemType.Block.is(type) || IuclidItemType.DataProtection.is(type)) {
            ObjectNode blockNode = om.createObjectNode();
            Iterator<String> it = content.fieldNames();
            while(it.hasNext()) {
                String fieldName = it.next();
                // Null values and any field named "uuid", in any case, are skipped.
                if (content.hasNonNull(fieldName) && !fieldName.equalsIgnoreCase("uuid")) {
                    // The root field "a" gets the path "a", and its child "b" gets "a.b".
                    String fieldPath = StringUtils.isNotEmpty(path) ? path + "." + fieldName : fieldName;
                    JsonNode fieldNode = getContent(exportDoc, typeDef, blockRefTypes, fieldPath, content.get(fieldName), exportDocRefs);
                    if (fieldNode != null) {
                        blockNode.set(fieldName, fieldNode);
                    }
                }
            }
            return blockNode;
        }
        else if(IuclidItemType.DocumentReference.is(type)) {
            // Each referenced UUID is wrapped as an object node {"uuid": value}, which resolution
            // later fills in place.
            if(content.isArray()) {
                ArrayNode drNodes = om.createArrayNode();
                for(JsonNode drNode : (ArrayNode)content) {
                    ObjectNode drMultiNode = om.createObjectNode();
                    drMultiNode.set("uuid", drNode);
                    drNodes.add(drMultiNode);
                }
                // The whole array is recorded as one reference, and resolution visits each of its
                // elements.
                exportDocRefs.add(new ExportDocumentReference(-1, path, contentDefEntry, drNodes));
                return drNodes;
            }
            else {
                ObjectNode drNode = om.createObjectNode();
                drNode.set("uuid", content);
                exportDocRefs.add(new ExportDocumentReference(-1, path, contentDefEntry, drNode));
                return drNode;
            }
        }
        else {
            // Other types are dropped; a block leaves such fields out because it only sets
            // non-null results.
            return null;
        }
    }

    /**
     * Total and progress both count individual UUIDs, not reference entries. Progress is checked
     * only after each entry, so multiples of 10 can be skipped: at 9, an array of three brings the
     * count to 12 with no event at 10.
     */
    private void resolveDocumentReferences(List<XmlExportTypeData> exportTypeData) throws JsonProcessingException {
        int docRefAmount = exportTypeData.stream()
            .flatMap(e -> e.getDocumentReferences().stream())
            .mapToInt(ExportDocumentReference::getAmount)
            .sum();
        sendEvent(ExporterEvent.DOCREF, 0, docRefAmount);

        int resolvedDocRefs = 0;
        for (XmlExportTypeData exportData : exportTypeData) {
            for (ExportDocumentReference docRef : exportData.getDocumentReferences()) {
                if (docRef.getContentEntry().isArray()) {
                    for (JsonNode docRefNode : docRef.getContentEntry()) {
                        resolveDocumentReference(docRef.getContentDef(), (ObjectNode)docRefNode);
                        resolvedDocRefs++;
                    }
                }
                else {
                    resolveDocumentReference(docRef.getContentDef(), (ObjectNode)docRef.getContentEntry());
                    resolvedDocRefs++;
                }
                if (resolvedDocRefs % 10 == 0) {
                    sendEvent(ExporterEvent.DOCREF, resolvedDocRefs, docRefAmount);
                }
            }
        }
        sendEvent(ExporterEvent.DOCREF, resolvedDocRefs, docRefAmount);
    }

    /**
     * A null envelope raises the 3100 error inside the try, so callers receive it wrapped as the
     * cause of a 3110 error. Any client failure is reported the same way.
     */
    private void resolveDocumentReference(DefinitionEntry def, ObjectNode docRefNode) throws JsonProcessingException {
        String docRefId = docRefNode.get("uuid").asText();
        DocumentEnvelope docRefEnv;
        if (docRefsByIdCache.containsKey(docRefId)) {
            docRefEnv = docRefsByIdCache.get(docRefId);
        }
        else {
            try {
                docRefEnv = iuclidClient.getByUuid(docRefId);
                if (docRefEnv == null) {
                    throw new IEFException(IEFError.IEF_3100_EXPORT_DOCREF, docRefId);
                }
                docRefsByIdCache.put(docRefId, docRefEnv);
            }
            catch(Exception e) {
                throw new IEFException(IEFError.IEF_3110_EXPORT_DOCREF_ERR, e, docRefId, e.getMessage());
            }
        }

        // Writes the envelope's data into the same node that sits in the document tree, using the
        // definition entry recorded during the walk.
        DocumentRefTypeExporter exporter = new DocumentRefTypeExporter();
        exporter.exportEnvelope(def, docRefEnv, docRefNode);
    }

    private void sendEvent(ExporterEvent event, int currentAmount, int maxAmount) {
        if (observer == null) {
            return;
        }
        observer.next(event, currentAmount, maxAmount);
    }

}
