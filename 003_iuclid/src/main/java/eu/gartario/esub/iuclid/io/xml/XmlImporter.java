/*
 * Turns XML document files into import jobs. Each file is parsed into a Jackson tree, either
 * directly with an XmlMapper or through an optional content transformer. Its "meta" section is
 * checked against the type definitions and the supported template versions. Its "document" section
 * is then walked recursively against the matching type definition, which flags unknown elements
 * and converts leaf fields. Block, inventory and document references are gathered in three
 * resolvers that importFiles clears at the start of each batch. Document references are resolved
 * only after every job of the batch exists, so files in one batch can refer to each other in any
 * order.
 */
package eu.gartario.esub.iuclid.io.xml;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import eu.gartario.esub.iuclid.client.IuclidClient;
import eu.gartario.esub.iuclid.client.entities.IuclidEntityType;
import eu.gartario.esub.iuclid.client.entities.IuclidItemType;
import eu.gartario.esub.iuclid.definition.IuclidDefinition;
import eu.gartario.esub.iuclid.definition.IuclidTypeIdentifier;
import eu.gartario.esub.iuclid.definition.io.ImportSchemaValidator;
import eu.gartario.esub.iuclid.definition.util.DefinitionJsonUtil;
import eu.gartario.esub.iuclid.exceptions.IEFError;
import eu.gartario.esub.iuclid.exceptions.IEFException;
import eu.gartario.esub.iuclid.exceptions.IEFMultiException;
import eu.gartario.esub.iuclid.io.BaseImporter;
import eu.gartario.esub.iuclid.io.ImportActionTypes;
import eu.gartario.esub.iuclid.io.ImportExportType;
import eu.gartario.esub.iuclid.io.ImportFilePath;
import eu.gartario.esub.iuclid.io.ImportJob;
import eu.gartario.esub.iuclid.io.ImporterDummyObserver;
import eu.gartario.esub.iuclid.io.ImporterEvent;
import eu.gartario.esub.iuclid.io.ImporterObserver;
import eu.gartario.esub.iuclid.io.importer.GeneralTypeImporter;
import eu.gartario.esub.iuclid.io.importer.ImporterContentTransformer;
import eu.gartario.esub.iuclid.io.resolver.ImportBlockReferenceResolver;
import eu.gartario.esub.iuclid.io.resolver.ImportDocumentReferenceResolver;
import eu.gartario.esub.iuclid.io.resolver.ImportInventoryReferenceResolver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Importer for the XML format; most per-element problems are recorded on the ImportJob so one file
 * reports many errors, while meta problems are thrown.
 */
public class XmlImporter extends BaseImporter {

	/**
	 * Only template versions listed here pass validateMeta; any other value adds an IEF_1810
	 * error.
	 */
	public static final String[] TEMPLATE_VERSION_COMPATIBILITY = new String[] { "1.0" };

	/**
	 * Shared mapper used to bind the meta node to XmlImportExportMeta and to create replacement
	 * object and null nodes.
	 */
	private ObjectMapper om = new ObjectMapper();

	private final IuclidClient iuclidClient;
	private final IuclidDefinition definition;
	private final ImportBlockReferenceResolver blockRefResolver;
	private final ImportDocumentReferenceResolver docRefResolver;
	private final ImportInventoryReferenceResolver invRefResolver;
	/**
	 * While null, readAsJson parses with a plain XmlMapper and the raw file text is used for
	 * schema validation.
	 */
	private ImporterContentTransformer contentTransformer = null;
	/**
	 * Replaced on every importFiles call; the dummy stands in when no observer is supplied.
	 */
	private ImporterObserver observer = new ImporterDummyObserver();
	/**
	 * Field initializers run before the constructor body, so the document resolver is always
	 * created with true; later changes must go through setSearchDocRefsByUuid.
	 */
	private boolean searchDocRefsByUuid = true;

	/**
	 * Only handed to the document reference resolver.
	 */
	private String originDocumentId;

	/**
	 * Import without a parent entity: parent type, parent id and origin document id are all null.
	 */
	public XmlImporter(final IuclidClient iuclidClient, IuclidDefinition def) {
		this(iuclidClient, null, null, null, def);
	}

	/**
	 * Builds the three resolvers once; they live as long as this importer and are cleared per
	 * batch or per job rather than recreated.
	 */
	public XmlImporter(final IuclidClient iuclidClient, IuclidEntityType parentEntityType, String parentEntityId,
			String originDocumentId, IuclidDefinition def) {
		super(def.getTypeDefinitions());
		this.iuclidClient = iuclidClient;
		this.definition = def;
		this.originDocumentId = originDocumentId;
		this.blockRefResolver = new ImportBlockReferenceResolver(iuclidClient, def.getTypeDefinitions(),
				def.getPhrasegroups());
		this.invRefResolver = new ImportInventoryReferenceResolver(iuclidClient);
		this.docRefResolver = new ImportDocumentReferenceResolver(iuclidClient, parentEntityType, parentEntityId,
				originDocumentId, searchDocRefsByUuid);
	}

	public XmlImportExportMeta identifyMeta(Path filePath) throws IOException {
		return identifyMeta(Files.readAllBytes(filePath));
	}

	/**
	 * The whole file is parsed just to read "meta"; a missing "meta" gives null here, which
	 * validateMeta treats as an empty object.
	 */
	public XmlImportExportMeta identifyMeta(byte[] fileContent) throws IOException {
		JsonNode rootNode = readAsJson(fileContent);
		JsonNode metaNode = rootNode.get("meta");
		return identifyMeta(metaNode);
	}

	public XmlImportExportMeta identifyMeta(JsonNode metaNode) {
		XmlImportExportMeta meta = validateMeta(metaNode);
		return meta;
	}

	/**
	 * Binds the meta node, then collects every problem before throwing, so the caller sees all of
	 * them at once. For example, meta with no type and no template version yields two IEF_1800
	 * errors wrapped in one IEFMultiException.
	 */
	private XmlImportExportMeta validateMeta(JsonNode metaNode) {
		XmlImportExportMeta meta = null;
		try {
			// A null meta node is replaced by an empty object, so a missing section produces
			// missing-entry errors instead of a NullPointerException.
			meta = om.treeToValue(metaNode != null ? metaNode : om.createObjectNode(), XmlImportExportMeta.class);
		} catch (JsonProcessingException e) {
			throw new IEFException(IEFError.IEF_1500_META_SERIALIZATION, e, e.getMessage());
		}
		List<IEFException> exceptions = new ArrayList<>();
		// type
		IuclidTypeIdentifier type = null;
		if (meta.getType() != null && !StringUtils.isEmpty(meta.getType())) {
			type = new IuclidTypeIdentifier(meta.getType());
			if (!definition.getTypeDefinitions().containsKey(type)) {
				exceptions.add(new IEFException(IEFError.IEF_1210_UNKNOWN_TYPES, meta.getType()));
			}
		} else {
			exceptions.add(new IEFException(IEFError.IEF_1800_MISSING_ENTRY, "TYPE"));
		}
		// template version
		if (meta.getTemplateVersion() != null && !StringUtils.isEmpty(meta.getTemplateVersion())) {
			if (!Arrays.asList(TEMPLATE_VERSION_COMPATIBILITY).contains(meta.getTemplateVersion())) {
				exceptions.add(new IEFException(IEFError.IEF_1810_TEMPLATE_VERSION, meta.getTemplateVersion(),
						ImportExportType.XML.name(), "1.0"));
			}
		} else {
			exceptions.add(new IEFException(IEFError.IEF_1800_MISSING_ENTRY, "TEMPLATE_VERSION"));
		}
		// IUCLID version
		if (meta.getIuclidVersion() == null || StringUtils.isEmpty(meta.getIuclidVersion())) {
			exceptions.add(new IEFException(IEFError.IEF_1800_MISSING_ENTRY, "IUCLID_VERSION"));
		}
		// parent
		if (meta.getParent() != null && meta.getParent().getType() != null) {
			// When the type was missing, type is null and this check is skipped, because the
			// missing entry has already been recorded.
			if (type != null && !IuclidEntityType.isDocument(type.getMaintype())) {
				exceptions.add(new IEFException(IEFError.IEF_1220_INVALID_DOC_TYPES, type.getIdentifier()));
			}
			String parentType = meta.getParent().getType();
			// The parent's type must be one that can hold documents; the message lists substance,
			// mixture and template.
			if (!IuclidEntityType.hasDocuments(parentType)) {
				exceptions.add(new IEFException(IEFError.IEF_1840_PARENT_TYPE, "PARENT",
						String.join(", ", IuclidEntityType.SUBSTANCE.toString(), IuclidEntityType.MIXTURE.toString(),
								IuclidEntityType.TEMPLATE.toString())));
			}
		}
		if (!exceptions.isEmpty()) {
			// The cast lets both branches of the conditional be thrown as one RuntimeException
			// type; a single error is thrown as itself, not wrapped.
			throw (exceptions.size() == 1) ? (RuntimeException) exceptions.get(0) : new IEFMultiException(exceptions);
		}
		return meta;
	}

	public JsonNode readAsJson(Path filePath) throws IOException {
		return readAsJson(Files.readAllBytes(filePath));
	}

	/**
	 * A transformer, when set, takes over parsing completely.
	 */
	public JsonNode readAsJson(byte[] fileContent) throws IOException {
		if (contentTransformer != null) {
			return contentTransformer.readAsJson(fileContent);
		}
		XmlMapper mapper = new XmlMapper();
		return mapper.readTree(fileContent);
	}

	/**
	 * Process an individual document file as an imported block.
	 * 
	 * @param filePath The file path to the file of the document's origin.
	 * @return the import job, or null if none was created
	 */
	public ImportJob importFile(ImportFilePath filePath) throws IOException {
		return importFile(filePath, null);
	}

	/**
	 * Process an individual document file as an imported block.
	 * 
	 * @param filePath The file path to the file of the document's origin.
	 * @param observer An observer that observes single import steps.
	 * @return the import job, or null if none was created
	 */
	public ImportJob importFile(ImportFilePath filePath, ImporterObserver observer) throws IOException {
		// Goes through importFiles so the resolvers are reset and document references and
		// post-validation run even for a single file.
		List<ImportFilePath> filePaths = new ArrayList<>();
		filePaths.add(filePath);
		List<ImportJob> jobs = importFiles(filePaths, observer);
		return !jobs.isEmpty() ? jobs.getFirst() : null;
	}

	/**
	 * Process individual document files as imported blocks and resolve document
	 * references between the resulting jobs.
	 * 
	 * @param filePaths The file paths to the files of the documents' origin.
	 */
	public List<ImportJob> importFiles(List<ImportFilePath> filePaths) throws IOException {
		return importFiles(filePaths, null);
	}

	/**
	 * Process individual document files as imported blocks and resolve document
	 * references between the resulting jobs.
	 * 
	 * @param filePaths The file paths to the files of the documents' origin.
	 * @param observer  An observer that observes single import steps.
	 */
	public List<ImportJob> importFiles(List<ImportFilePath> filePaths, ImporterObserver observer) throws IOException {
		// Stored in the field because the per-file importFile and the resolvers read it from
		// there.
		this.observer = (observer != null) ? observer : new ImporterDummyObserver();
		// Clearing here keeps references from an earlier batch out of this one.
		this.blockRefResolver.clearTypes();
		this.invRefResolver.clear();
		this.docRefResolver.clear();
		List<ImportJob> jobs = new ArrayList<>();
		for (ImportFilePath filePath : filePaths) {
			// Each file is read twice: once parsed into a tree, and once as UTF-8 text for schema
			// validation. An exception from any file stops the whole batch.
			ImportJob job = importFile(filePath, readAsJson(filePath.getFilePath()),
					Files.readString(filePath.getFilePath(), StandardCharsets.UTF_8));
			jobs.add(job);
		}
		// Every job is registered before any is resolved, so a reference to a document imported
		// later in the same batch can still be found.
		this.docRefResolver.addJobs(jobs);
		for (ImportJob job : jobs) {
			this.docRefResolver.resolveAll(job.getId(), this.observer);
		}
		postValidateJobs(jobs);
		return jobs;
	}

	/**
	 * Process an individual document file as an imported block.
	 * 
	 * @param filePath    The file path to the file of the document's origin.
	 * @param rootNode    the parsed file content
	 * @param fileContent the file content used for schema validation
	 * @return the import job
	 */
	public ImportJob importFile(ImportFilePath filePath, JsonNode rootNode, String fileContent) {
		if (contentTransformer != null) {
			// With a transformer, the text checked by the schema comes from the transformer's
			// validate rather than from the file.
			fileContent = contentTransformer.validate(rootNode);
		}
		JsonNode metaNode = rootNode.get("meta");
		JsonNode docNode = rootNode.get("document");
		// Throws on invalid meta, so no job is created for this file.
		XmlImportExportMeta meta = validateMeta(metaNode);
		observer.next(ImporterEvent.META);
		IuclidTypeIdentifier type = new IuclidTypeIdentifier(meta.getType());
		JsonNode typeDefinition = getTypeIdentifier(type);
		ImportJob job = createJob(meta, filePath, fileContent, type, typeDefinition, docNode);
		// Inventory references are resolved as soon as each job exists, not at batch end like
		// document references.
		this.invRefResolver.resolveAll(job.getId(), this.observer);
		return job;
	}

	private ImportJob createJob(XmlImportExportMeta meta, ImportFilePath filePath, String fileContent,
			IuclidTypeIdentifier entityType, JsonNode typeDefinition, JsonNode docNode) {
		// Blocks gathered from the previous file are dropped so they are not resolved into this
		// job; the registered block-reference types persist until the next batch.
		this.blockRefResolver.clearContent();
		ImportJob importJob = new ImportJob(entityType.getIdentifier());
		importJob.setFilePath(filePath.getFilePath());
		// The IEF_EMPTY marker is stripped from the name, so a name made only of the marker
		// becomes empty.
		importJob.setIdentifier(meta.getName().replace("IEF_EMPTY", ""));
		importJob.setIuclidId(meta.getIuclidId());
		importJob.setOriginId(meta.getOriginId());
		importJob.setAction(meta.getAction());

		// Registers the block-reference paths of this type so that processBlock can recognise
		// blocks other content may point to.
		Set<String> blockRefTypes = DefinitionJsonUtil.getBlockRefTypesInDefinition(typeDefinition);
		this.blockRefResolver.addType(meta.getType(), blockRefTypes);

		// processBlock edits nodes in place, so it works on a deep copy and the parsed tree stays
		// untouched; an empty document starts from a new empty object.
		ObjectNode jobNode = (docNode.isEmpty() ? om.createObjectNode() : ((ObjectNode) docNode).deepCopy());
		try {
			ImportSchemaValidator.validate(definition.getSchema(), entityType.getIdentifier(), fileContent);
		} catch (Exception ex) {
			// A schema failure is only recorded, so content processing still runs and reports its
			// own errors.
			importJob.addError("XML schema validation failed: " + ex.getMessage());
		}
		try {
			// processBlock changes nodes in place, so if it throws, jobNode keeps the edits made
			// before the failure.
			jobNode = (ObjectNode) processBlock(entityType, meta, filePath, importJob, typeDefinition, jobNode, "");
		} catch (Exception ex) {
			importJob.addError("Cannot process XML as Job: " + ex.getMessage());
		}
		importJob.setJson(jobNode);
		// Runs after the JSON is attached, using the blocks collected during processBlock.
		this.blockRefResolver.resolve(importJob);
		boolean isMergeAction = ImportActionTypes.MERGE.equals(meta.getAction());
		removeEmptyFields(jobNode, isMergeAction);
		return importJob;
	}

	/**
	 * Recursive walk over one block. path is the content path, starting empty at the document
	 * root, and is converted to a definition path to look up each element.
	 */
	private JsonNode processBlock(IuclidTypeIdentifier entityType, XmlImportExportMeta meta, ImportFilePath iFilePath,
			ImportJob importJob, JsonNode typeDefinition, JsonNode blockNode, String path) {
		String defPath = DefinitionJsonUtil.convertContentToDefinitionPath(path);
		String[] defPathElems = defPath.split("\\.");
		ObjectNode entryDef = (ObjectNode) DefinitionJsonUtil.getEntryDefinition(typeDefinition, defPathElems);
		if (StringUtils.isNotEmpty(defPath) && entryDef == null) {
			// The unknown element is recorded and the walk continues.
			importJob.addError("Element is unknown in document type definition: " + defPath);
		}
		boolean isMergeAction = ImportActionTypes.MERGE.equals(meta.getAction());
		// In a merge, an explicit null is kept as a null node. Otherwise a null node counts as
		// empty and becomes an empty object at the next check.
		if (blockNode.isNull() && isMergeAction) {
			return om.nullNode();
		}
		if (blockNode.isEmpty()) {
			return om.createObjectNode();
		}
		boolean isMultiple = DefinitionJsonUtil.isMultiple(entryDef);
		// Jackson's XML reading turns repeated elements into arrays. Each entry is processed with
		// its index added to the path, and a block that is not multiple still gets processed after
		// its error is recorded.
		if (blockNode.isArray()) {
			// validation
			if (!isMultiple) {
				importJob.addError("Block is not allowed to contain multiple entries: " + defPath);
			}
			ArrayNode multiBlockNode = entryDef.arrayNode();
			Iterator<JsonNode> blockNodeIter = blockNode.iterator();
			int blockChildIdx = 0;
			while (blockNodeIter.hasNext()) {
				JsonNode childNode = blockNodeIter.next();
				multiBlockNode.add(processBlock(entityType, meta, iFilePath, importJob, typeDefinition, childNode,
						DefinitionJsonUtil.addPathIndex(path, blockChildIdx)));
				blockChildIdx++;
			}
			return multiBlockNode;
		}
		// A single object under a multiple definition gets index 0, so its child paths match the
		// indexed form used for arrays.
		if (isMultiple && !DefinitionJsonUtil.isIndexedPath(path)) {
			path = DefinitionJsonUtil.addPathIndex(path, 0);
		}
		Set<String> blockRefs = this.blockRefResolver.getByType(entityType.getIdentifier());
		// A block that is a reference target is stored with its definition. Its uuid, when present
		// and non-empty, must parse as a UUID, otherwise an error is recorded.
		if (blockRefs.contains(defPath)) {
			this.blockRefResolver.addBlock(defPath, DefinitionJsonUtil.getEntryDefinition(typeDefinition, defPath),
					blockNode);
			String blockRefId = blockNode.hasNonNull("uuid") ? blockNode.get("uuid").asText() : "";
			if (!StringUtils.isEmpty(blockRefId)) {
				try {
					UUID.fromString(blockRefId);
				} catch (IllegalArgumentException ex) {
					importJob.addError("Block does not have valid UUID format for referencing: " + defPath + " - "
							+ blockRefId);
				}
			}
		}

		Iterator<String> it = blockNode.fieldNames();
		while (it.hasNext()) {
			String fieldName = it.next();
			// uuid has already been handled above and has no entry in the type definition.
			if ("uuid".equals(fieldName)) {
				continue;
			}
			String fieldPath = DefinitionJsonUtil.joinPath(path, fieldName);
			String fieldDefPath = DefinitionJsonUtil.convertContentToDefinitionPath(fieldPath);
			ObjectNode fieldDef = (ObjectNode) DefinitionJsonUtil.getEntryDefinition(typeDefinition,
					fieldDefPath.split("\\."));
			if (fieldDef == null) {
				importJob.addError("Element is unknown in document type definition: " + fieldPath);
				continue;
			}
			String fieldType = fieldDef.get("type").asText();
			// Data-protection fields are walked like blocks; every other field type goes to
			// processField.
			if (IuclidItemType.Block.is(fieldType) || IuclidItemType.DataProtection.is(fieldType)) {
				JsonNode processedBlockNode = processBlock(entityType, meta, iFilePath, importJob, typeDefinition,
						blockNode.get(fieldName), fieldPath);
				// correct multiplicity if necessary
				if (DefinitionJsonUtil.isMultiple(fieldDef) && !processedBlockNode.isArray()) {
					ArrayNode multiBlockNode = fieldDef.arrayNode();
					multiBlockNode.add(processedBlockNode);
					((ObjectNode) blockNode).set(fieldName, multiBlockNode);
				} else {
					((ObjectNode) blockNode).set(fieldName, processedBlockNode);
				}
			} else {
				((ObjectNode) blockNode).set(fieldName, processField(entityType, meta, iFilePath, importJob,
						typeDefinition, (ObjectNode) blockNode, path, fieldName, blockNode.get(fieldName), fieldPath));
			}
		}
		return blockNode;
	}

	/**
	 * Converts one leaf value according to its definition entry and returns the node that replaces
	 * it in the parent.
	 */
	private JsonNode processField(IuclidTypeIdentifier entityType, XmlImportExportMeta meta, ImportFilePath iFilePath,
			ImportJob importJob, JsonNode typeDefinition, ObjectNode parentNode, String path, String fieldName,
			JsonNode fieldNode, String fieldPath) {
		// get field definition
		String defFieldPath = DefinitionJsonUtil.convertContentToDefinitionPath(fieldPath);
		String[] defPathElems = defFieldPath.split("\\.");
		ObjectNode entryDef = (ObjectNode) DefinitionJsonUtil.getEntryDefinition(typeDefinition, defPathElems);
		if (StringUtils.isNotEmpty(defFieldPath) && entryDef == null) {
			importJob.addError("Element is unknown in document type definition: " + defFieldPath);
		}
		String fieldType = entryDef.get("type").asText();
		// Built per field with the meta's date format and processing hints and ';' as separator;
		// it shares the three resolvers so references found in values are recorded.
		GeneralTypeImporter importer = new GeneralTypeImporter(importJob, definition.getPhrasegroupMappings(),
				definition.getPhrasegroups(), meta.getDateFormat(), ';', meta.getProcessingHints(), iFilePath,
				this.docRefResolver, this.invRefResolver, this.blockRefResolver);
		// Types the importer does not handle are returned unchanged.
		if (importer.isImportingType(fieldType)) {
			fieldNode = importer.importNode(parentNode, entryDef, fieldName, fieldPath, fieldNode);
		}
		return fieldNode;
	}

	/**
	 * Looks up the type definition for the given type and throws IEF_1720 when none exists.
	 */
	private JsonNode getTypeIdentifier(IuclidTypeIdentifier type) {
		JsonNode typeDefinition = definition.getTypeDefinitions().get(type);
		if (typeDefinition == null) {
			throw new IEFException(IEFError.IEF_1720_NO_TYPEDEF, type.getIdentifier());
		}
		return typeDefinition;
	}

	/*
	 * SETTER METHODS
	 */

	public void setSearchDocRefsByUuid(boolean search) {
		this.searchDocRefsByUuid = search;
		// The resolver copied the flag at construction, so it has to be updated as well.
		this.docRefResolver.setSearchDocRefsByUuid(search);
	}

	/**
	 * Affects both readAsJson and the text used for schema validation in importFile.
	 */
	public void setContentTransformer(ImporterContentTransformer contentTransformer) {
		this.contentTransformer = contentTransformer;
	}

}
