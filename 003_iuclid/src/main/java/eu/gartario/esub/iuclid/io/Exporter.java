/*
 * Turns IUCLID documents and their type definitions into semicolon-separated CSV text for later
 * import. generate converts each definition to JSON and passes the definition and entity through
 * ContentInterceptor. It then builds the columns with getHeader, which also fills a
 * path-to-DefinitionEntry map, and spreads the entity's fields over rows with getContent. Document
 * references are first written as IEF_EMPTY and queued; after all documents are read,
 * resolveDocumentReferences fetches them through the client and caches each result by id. write
 * emits metadata lines, a TYPE line and header per type change, the rows and END, and progress
 * goes to an optional observer.
 */
package eu.gartario.esub.iuclid.io;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.opencsv.CSVWriter;

import eu.gartario.esub.iuclid.DocumentDefinition;
import eu.gartario.esub.iuclid.client.IuclidClient;
import eu.gartario.esub.iuclid.client.dto.AttachmentInfo;
import eu.gartario.esub.iuclid.client.entities.DocumentEnvelope;
import eu.gartario.esub.iuclid.client.entities.DocumentHeader;
import eu.gartario.esub.iuclid.client.entities.IuclidItemType;
import eu.gartario.esub.iuclid.definition.DefinitionEntry;
import eu.gartario.esub.iuclid.definition.IuclidDefinition;
import eu.gartario.esub.iuclid.definition.IuclidTypeIdentifier;
import eu.gartario.esub.iuclid.definition.intercept.ContentInterceptor;
import eu.gartario.esub.iuclid.definition.util.DefinitionJsonUtil;
import eu.gartario.esub.iuclid.exceptions.IEFError;
import eu.gartario.esub.iuclid.exceptions.IEFException;
import eu.gartario.esub.iuclid.io.exporter.DocumentRefTypeExporter;
import eu.gartario.esub.iuclid.io.exporter.GeneralTypeExporter;
import eu.gartario.esub.iuclid.io.resolver.ImportBlockReferenceResolver;

import java.io.IOException;
import java.io.StringWriter;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class Exporter {
	
	private static final Logger logger = Logger.getLogger(Exporter.class.getName());

	private final IuclidClient iuclidClient;
	private final IuclidDefinition definition;
	/**
	 * Maps a referenced document id to its exported text. It is never cleared, so results are
	 * reused across generate calls on this instance; failed lookups are not stored.
	 */
	private final Map<String, String> docRefsByIdCache = new HashMap<>(); 
	private final ObjectMapper om = new ObjectMapper();
	private final ContentInterceptor contentInterceptor;
	private final ImportBlockReferenceResolver blockRefResolver;
	/**
	 * Replaced on every generate call, null included, and read by sendEvent; generateTemplate
	 * neither sets nor uses it.
	 */
	private ExporterObserver observer;
	
	public Exporter(IuclidClient iuclidClient, IuclidDefinition definition) {
		this.iuclidClient = iuclidClient;
		this.definition = definition;
		this.contentInterceptor = new ContentInterceptor(definition);
		// Built once and handed to every GeneralTypeExporter that getContent creates.
		this.blockRefResolver = new ImportBlockReferenceResolver(iuclidClient, definition.getTypeDefinitions(), definition.getPhrasegroups());
	}

	/**
	 * Yields the metadata and a header for one type with no content rows. Unlike generate, the
	 * definition is not run through ContentInterceptor, and the header is keyed by the
	 * definition's own identifier.
	 */
	public String generateTemplate(DocumentDefinition typeDefinition) throws IOException {
		ImportExportMeta meta = new ImportExportMeta(this.iuclidClient.getVersion());
		JsonNode typeDefJson = om.valueToTree(typeDefinition);
		Map<String, DefinitionEntry> entriesByPath = new HashMap<>();
		Set<String> blockRefTypes = DefinitionJsonUtil.getBlockRefTypesInDefinition(typeDefJson);
		List<ExportTypeData> exportData = new ArrayList<>();
		exportData.add(new ExportTypeData(typeDefinition, null, getHeader(typeDefinition.getIdentifier(), 
				blockRefTypes, entriesByPath, typeDefJson), new HashSet<>()));
		return write(meta, exportData);
	}
	
	public String generate(List<ExportDocument> exportDocs) throws IOException {
		return generate(null, exportDocs, null);
	}
	
	public String generate(ExporterObserver observer, List<ExportDocument> exportDocs) throws IOException {
		return generate(observer, exportDocs, null);
	}

	public String generate(List<ExportDocument> exportDocs, ExportDocument parent) throws IOException {
		return generate(null, exportDocs, parent);
	}
	
	/**
	 * The cast requires each entity to be a JSON object. A null parent reports ENTITIES events and
	 * omits the PARENT line; a non-null parent reports DOCUMENTS and write names it. Progress is
	 * sent before the loop, every 50 documents and once after it, e.g. 120 documents send 0, 50,
	 * 100 and 120.
	 */
	public String generate(ExporterObserver observer, List<ExportDocument> exportDocs, ExportDocument parent) throws IOException {
		this.observer = observer;
		ImportExportMeta meta = new ImportExportMeta(this.iuclidClient.getVersion());
		sendEvent(parent == null ? ExporterEvent.ENTITIES : ExporterEvent.DOCUMENTS, 0, exportDocs.size());
		List<ExportTypeData> exportTypeData = new ArrayList<>();
		for (ExportDocument exportDoc : exportDocs) {
			ObjectNode typeDefJson = (ObjectNode) this.om.valueToTree(exportDoc.getTypeDefinition());
			this.contentInterceptor.interceptExportDefinition(typeDefJson);
			Map<String, DefinitionEntry> entriesByPath = new HashMap<>();
			Set<String> blockRefTypes = DefinitionJsonUtil.getBlockRefTypesInDefinition(typeDefJson);
			ObjectNode exportEntity = (ObjectNode) exportDoc.getEntity();
			// The interceptor edits the entity before any of its fields are read.
			this.contentInterceptor.interceptExport(exportDoc.getHeader(), exportEntity);
			// getHeader must run before getContent because it fills entriesByPath, which
			// getContent uses to find each field's definition.
			ExportTypeData exportData = new ExportTypeData(exportDoc.getTypeDefinition(), exportDoc.getName(), getHeader(exportDoc.getHeader().getDefinition(), 
					blockRefTypes, entriesByPath, typeDefJson), blockRefTypes);
			// Content starts at row 0 with no parent path.
			getContent(exportData, exportDoc.getEntity(), entriesByPath, 0, null, exportEntity, exportDoc.getAttachments());
			// The IUCLID id and the comment go on the first row only.
			exportData.addValue(0, "IEF_IUCLIDID", exportDoc.getHeader().getId());
			exportData.addValue(0, "IEF_COMMENT", getCommentContent(exportDoc.getHeader()));
			exportTypeData.add(exportData);
			if (exportTypeData.size() % 50 == 0) {
				sendEvent(parent == null ? ExporterEvent.ENTITIES : ExporterEvent.DOCUMENTS, exportTypeData.size(), exportDocs.size());
			}
		}
		sendEvent(parent == null ? ExporterEvent.ENTITIES : ExporterEvent.DOCUMENTS, exportTypeData.size(), exportDocs.size());
		// Runs after all documents so that one DOCREF pass knows the total count and can replace
		// the IEF_EMPTY placeholders.
		resolveDocumentReferences(exportTypeData);
		return write(meta, exportTypeData, parent);
	}

	private void resolveDocumentReferences(List<ExportTypeData> exportTypeData) {
		// The event total is the sum of getAmount over all queued references.
		int docRefAmount = exportTypeData.stream().flatMap(e -> e.getDocumentReferences().stream()).mapToInt(ExportDocumentReference::getAmount).sum();
		sendEvent(ExporterEvent.DOCREF, 0, docRefAmount);
		int resolvedDocRefs = 0;
		for (ExportTypeData exportData : exportTypeData) {
			for (ExportDocumentReference docRef : exportData.getDocumentReferences()) {
				// A definition counts as multiple only when its multiple attribute reads true; the
				// content entry is then iterated element by element, otherwise it is resolved as
				// one id.
				boolean isMultiple = docRef.getContentDef().getAttributes().get("multiple") != null && Boolean.valueOf(docRef.getContentDef().getAttributes().get("multiple").toString());
				// Results are joined by a quote and a semicolon, e.g. two references exported as A
				// and B give A";B.
				StringJoiner resultValue = new StringJoiner("\";");
				if (isMultiple) {
					Iterator<JsonNode> iter = docRef.getContentEntry().elements();
					while (iter.hasNext()) {
						resultValue.add(resolveDocumentReference(docRef.getContentDef(), iter.next().asText()));
						resolvedDocRefs++;
					}
				} else {
					resultValue.add(resolveDocumentReference(docRef.getContentDef(), docRef.getContentEntry().asText()));
					resolvedDocRefs++;
				}
				// Written at the same row and path that got IEF_EMPTY in getContent.
				exportData.addValue(docRef.getEntryIdx(), docRef.getPath(), resultValue.toString());
				// Checked once per reference, so a multiple reference can carry the counter past a
				// multiple of ten without an event; the event after the loop reports the final
				// count.
				if (resolvedDocRefs % 10 == 0) {
					sendEvent(ExporterEvent.DOCREF, resolvedDocRefs, docRefAmount);
				}
			}
		}
		sendEvent(ExporterEvent.DOCREF, resolvedDocRefs, docRefAmount);
	}
	
	/**
	 * A cached id returns without a client call. Any failure, including the IEF_3100 error for a
	 * missing document, is caught below and rethrown as IEF_3110 with the id and message, and
	 * nothing is cached for that id.
	 */
	private String resolveDocumentReference(DefinitionEntry def, String docRefId) {
		if (this.docRefsByIdCache.containsKey(docRefId)) {
			return this.docRefsByIdCache.get(docRefId);
		}
		DocumentRefTypeExporter exporter = new DocumentRefTypeExporter();
		try {
			DocumentEnvelope docRefEnv = this.iuclidClient.getByUuid(docRefId);
			if (docRefEnv == null) {
				throw new IEFException(IEFError.IEF_3100_EXPORT_DOCREF, docRefId);
			}
			String exportVal = exporter.exportEnvelope(def, docRefEnv);
			this.docRefsByIdCache.put(docRefId, exportVal);
			return exportVal;
		} catch(Exception e) {
			throw new IEFException(IEFError.IEF_3110_EXPORT_DOCREF_ERR, e, docRefId, e.getMessage());
		}
	}

	/**
	 * Produces text such as tool, CreatedOn: t1, ModifiedOn: t2 from the header's creation tool
	 * and timestamps.
	 */
	private String getCommentContent(DocumentHeader header) {
		StringJoiner sj = new StringJoiner(", ");
		sj.add(header.getCreationTool());
		sj.add("CreatedOn: " + header.getCreatedOn());
		sj.add("ModifiedOn: " + header.getModifiedOn());
		return sj.toString();
	}

	/**
	 * Columns start with the type's identifier header, IEF_ORIGINID, IEF_IUCLIDID and IEF_COMMENT,
	 * followed by definition paths in definition order; the LinkedHashSet keeps that order and
	 * drops repeated paths.
	 */
	private Set<String> getHeader(String type, Set<String> blockRefTypes, Map<String, DefinitionEntry> entriesByPath, JsonNode typeDefJson) {
		Set<String> headerValues = new LinkedHashSet<>();
		headerValues.add(IuclidDefinition.getIdentifierHeader(type));
		headerValues.add("IEF_ORIGINID");
		headerValues.add("IEF_IUCLIDID");
		headerValues.add("IEF_COMMENT");
		headerValues.addAll(getDefinitionEntries(blockRefTypes, entriesByPath, null, typeDefJson));
		return headerValues;
	}

	// Returns the number of rows used by the given entity (or entity array)
	private int getContent(ExportTypeData exportData, JsonNode exportDoc, Map<String, DefinitionEntry> entriesByPath, 
			int parentIdx, String parentPath, JsonNode parseEntity, Map<String, AttachmentInfo> attachments) {
		// Each entity of an array starts at entryIdx and advances it by the most rows any of its
		// fields used: plain fields use one row, and nested blocks use their returned count.
		// Example: a block array of three flat elements fills rows 0 to 2 and returns 3, so the
		// parent's next entity starts three rows down. An empty array, or an entity with no usable
		// fields, adds no rows. The first element of a nested block shares the row of its parent's
		// fields.
		int entryIdx = parentIdx;
		List<JsonNode> entities = new ArrayList<>();
		if (parseEntity.isArray()) {
			Iterator<JsonNode> entityIter = parseEntity.iterator();
			while(entityIter.hasNext()) {
				entities.add(entityIter.next());
			}
		} else {
			entities.add(parseEntity);
		}
		for (JsonNode entity : entities) {
			int maxContentAmount = 0;
			Iterator<String> fieldNameIter = entity.fieldNames();
			while(fieldNameIter.hasNext()) {
				String fieldName = fieldNameIter.next();
				// uuid fields, in any letter case, get no column.
				if ("uuid".equalsIgnoreCase(fieldName)) {
					continue;
				}
				String path = DefinitionJsonUtil.joinPath(parentPath, fieldName);
				DefinitionEntry contentDef = entriesByPath.get(path);
				JsonNode contentEntry = entity.get(fieldName);
				// Fields with no definition entry are reported on standard error and left out.
				if (contentDef == null) {
					System.err.println("Content definition is empty: " + exportData.getTypeDefinition().getIdentifier() + " - " + path);
					continue;
				}
				int contentAmount = 1;
				// The document's type definition and a new GeneralTypeExporter are built for each
				// field.
				JsonNode docTypeDef = this.definition.getTypeDefinitions().get(new IuclidTypeIdentifier(exportData.getTypeDefinition()));
				GeneralTypeExporter typeExporter = new GeneralTypeExporter(attachments, blockRefResolver, docTypeDef, exportDoc,
						definition.getPhrasegroups());
				// Types that GeneralTypeExporter handles are exported first. Blocks and data
				// protection recurse with this entry's path as parent. Document references get a
				// placeholder and, when not null, are queued for resolveDocumentReferences.
				// Anything else is written as text, and null or empty text becomes IEF_EMPTY.
				if (typeExporter.isExportingType(contentDef.getType())) {
					exportData.addValue(entryIdx, path, typeExporter.exportValue(contentDef.getDefNode(), contentEntry));
				} else if (IuclidItemType.Block.is(contentDef.getType()) || IuclidItemType.DataProtection.is(contentDef.getType())) {
					contentAmount = getContent(exportData, exportDoc, entriesByPath, entryIdx, contentDef.getPath(), contentEntry, attachments);
				} else if (IuclidItemType.DocumentReference.is(contentDef.getType())) {
					exportData.addValue(entryIdx, path, "IEF_EMPTY");
					if (!contentEntry.isNull()) {
						exportData.getDocumentReferences().add(new ExportDocumentReference(entryIdx, path, contentDef, contentEntry));
					}
				} else {
					exportData.addValue(entryIdx, path, !contentEntry.isNull() && !StringUtils.isEmpty(contentEntry.asText()) ? 
						contentEntry.asText() : "IEF_EMPTY");
				}
				if (contentAmount > maxContentAmount) {
					maxContentAmount = contentAmount;
				}
			}
			entryIdx += maxContentAmount;
		}
		return entryIdx - parentIdx;
	}

	private String write(ImportExportMeta meta, List<ExportTypeData> exportTypeData) throws IOException {
		return write(meta, exportTypeData, null);
	}
	
	private String write(ImportExportMeta meta, List<ExportTypeData> exportTypeData, ExportDocument parent) throws IOException {
		StringWriter strWriter = new StringWriter();
		// Quote and escape are both the double quote, and lines end with CRLF.
		try (CSVWriter writer = new CSVWriter(strWriter, ImportExportConstants.DEFAULT_SEPARATOR, 
				ImportExportConstants.QUOTE_CHARACTER, ImportExportConstants.ESCAPE_CHARACTER, "\r\n")) {
			// Metadata lines pass false so they are written unquoted; content rows are quoted, and
			// the header uses the writer's default.
			writer.writeNext(new String[]{ImportExportConstants.COMMENT_SYMBOL + "Generated at " + Instant.now().toString()}, false);
			writer.writeNext(new String[]{"VERSION", meta.getVersion()}, false);
			writer.writeNext(new String[]{"TEMPLATE_VERSION", meta.getTemplateVersion()}, false);
			writer.writeNext(new String[]{"IUCLID_VERSION", meta.getIuclidVersion()}, false);
			// The DATE line carries the literal pattern YYYY-MM-DD, not the meta date format.
			writer.writeNext(new String[]{"DATE", "YYYY-MM-DD"}, false);
			if (parent != null) {
				writer.writeNext(new String[]{"PARENT", 
						parent.getTypeDefinition().getIdentifier(), parent.getUUID(), parent.getName()}, false);
			}
			writer.writeNext(new String[]{"ACTION", meta.getAction().toString()}, false);
			String lastTypeIdentifier = null;
			for (ExportTypeData typeData : exportTypeData) {
				// TYPE and header lines are written only when the identifier differs from the
				// previous entry. Adjacent entries of one type share them, while a type that
				// returns after another type gets them again.
				if (!Objects.equals(lastTypeIdentifier, typeData.getTypeDefinition().getIdentifier())) {
					lastTypeIdentifier = typeData.getTypeDefinition().getIdentifier(); 
					writer.writeNext(new String[]{"TYPE", 
							typeData.getTypeDefinition().getIdentifier(), 
							typeData.getTypeDefinition().getVersion(),
							typeData.getTypeDefinition().getProvider()});
					writer.writeNext(typeData.getHeader().toArray(new String[0]));
				}
				for (String[] line : typeData.getContent()) {
					writer.writeNext(line, true);	
				}
			}
			writer.writeNext(new String[]{ImportExportConstants.END}, false);
		}
		// Added to the text after the writer closes, so it becomes the very first line, ahead of
		// the Generated at comment.
		String sepLine = ImportExportConstants.EXCEL_SEPARATOR + "" + ImportExportConstants.DEFAULT_SEPARATOR + "\r\n"; //Add excel separators
		return sepLine + strWriter.toString();
	}

	/**
	 * Walks the definition's contents array depth-first and registers every entry, blocks
	 * included, in entriesByPath. A block adds its own column only when its path is in
	 * blockRefTypes, then adds its children; data protection adds only its children; other entries
	 * add their path. Missing contents is logged and yields no columns, and non-array contents
	 * yields none without a log.
	 */
	private List<String> getDefinitionEntries(Set<String> blockRefTypes, Map<String, DefinitionEntry> entriesByPath, String path, JsonNode typeDefinition) {
		List<String> entryPaths = new ArrayList<>();
		JsonNode typeContents = typeDefinition.get("contents");
		if (typeContents == null) {
			logger.info("Type contents empty: " + path);
			return entryPaths;
		}
		if (typeContents.isArray()) {
			Iterator<JsonNode> contentIterator = typeContents.iterator();
			while(contentIterator.hasNext()) {
				JsonNode contentNode = contentIterator.next();
				DefinitionEntry defEntry = new DefinitionEntry(path, contentNode);
				entriesByPath.put(defEntry.getPath(), defEntry);
				if (IuclidItemType.Block.is(defEntry.getType())) {
					if (blockRefTypes.contains(defEntry.getPath())) {
						entryPaths.add(defEntry.getPath());
					}
					entryPaths.addAll(getDefinitionEntries(blockRefTypes, entriesByPath, defEntry.getPath(), contentNode));
				} else if (IuclidItemType.DataProtection.is(defEntry.getType())) {
					entryPaths.addAll(getDefinitionEntries(blockRefTypes, entriesByPath, defEntry.getPath(), contentNode));
				} else {
					entryPaths.add(defEntry.getPath());
				}
			}
		}
		return entryPaths;
	}
	
	/**
	 * Does nothing when no observer was given.
	 */
	private void sendEvent(ExporterEvent event, int currentAmount, int maxAmount) {
		if (this.observer == null) {
			return;
		}
		this.observer.next(event, currentAmount, maxAmount);
	}
	
}
