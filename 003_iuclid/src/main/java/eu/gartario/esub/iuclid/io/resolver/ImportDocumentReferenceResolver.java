/*
 * Resolves the document references collected from import jobs into IUCLID keys and writes the
 * results back into the import JSON. Callers register references per job with add and the batch's
 * jobs with addJobs, then call resolveAll. For each entry, resolve rejects self-references, tries
 * a direct UUID lookup, and then tries each candidate type in turn. A document type is searched
 * among the parent entity's documents and then among the other jobs; any other type goes to a
 * server search. The parent entity, its document list and three caches persist for the resolver's
 * lifetime, so repeated searches reuse earlier results and failures.
 */
package eu.gartario.esub.iuclid.io.resolver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import eu.gartario.esub.iuclid.client.IuclidClient;
import eu.gartario.esub.iuclid.client.IuclidSearchAttribute;
import eu.gartario.esub.iuclid.client.dto.EntityDocumentHeader;
import eu.gartario.esub.iuclid.client.entities.DocumentEnvelope;
import eu.gartario.esub.iuclid.client.entities.DocumentHeader;
import eu.gartario.esub.iuclid.client.entities.IuclidEntityType;
import eu.gartario.esub.iuclid.definition.IuclidTypeIdentifier;
import eu.gartario.esub.iuclid.definition.util.DefinitionJsonUtil;
import eu.gartario.esub.iuclid.exceptions.IuclidClientException;
import eu.gartario.esub.iuclid.ext.DocumentViolation;
import eu.gartario.esub.iuclid.ext.DocumentViolationCode;
import eu.gartario.esub.iuclid.io.ImportDocumentReference;
import eu.gartario.esub.iuclid.io.ImportDocumentReferenceEntry;
import eu.gartario.esub.iuclid.io.ImportJob;
import eu.gartario.esub.iuclid.io.ImporterEvent;
import eu.gartario.esub.iuclid.io.ImporterObserver;
import eu.gartario.esub.iuclid.io.util.DocumentSearchUtil;
import eu.gartario.esub.iuclid.util.IdHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The logic for resolving document references in import data
 */
public class ImportDocumentReferenceResolver {
	/**
	 * Prefix of a value that points at another import job in the batch instead of a stored
	 * document, e.g. "job=" followed by that job's id.
	 */
	public final static String DOC_REF_JOB_PREFIX = "job=";

	private final ObjectMapper om = new ObjectMapper();
	private final IuclidClient iuclidClient;
	private final IuclidEntityType parentEntityType;
	private final String parentEntityId;
	private final String originDocumentId;
	/**
	 * Decides whether resolve first tries a direct lookup by the entry's UUID; the constructor and
	 * setter overwrite this initial value.
	 */
	private boolean searchDocRefsByUuid = true;// Assume to be true 
	
	/**
	 * Loaded lazily by whichever of resolveByUuid or resolveDocument needs it first, together with
	 * its template keys.
	 */
	private DocumentEnvelope parentEntity;
	private List<String> parentEntityTemplateIds = new ArrayList<>();
	/**
	 * Stays null until the first document search, then holds the parent's documents plus those of
	 * every template it inherits, and is never reloaded.
	 */
	private List<EntityDocumentHeader> parentEntityDocs;
	
	/**
	 * Keyed by entry UUID; a null value records a lookup that found nothing, which containsKey in
	 * searchByUuid tells apart from a key never looked up.
	 */
	private final Map<String, DocumentHeader> docRefsCacheById = new HashMap<>();
	/**
	 * Outcomes of parent-document searches keyed by search identity, including remembered
	 * "Multiple" failures.
	 */
	private final Map<String, DocRefSearchResult> docRefsCacheByDocParameters = new HashMap<>();
	/**
	 * Outcomes of server entity searches keyed by search identity; client exceptions are never
	 * stored here.
	 */
	private final Map<String, DocRefSearchResult> docRefsCacheBySearchParameters = new HashMap<>();
	/**
	 * HashMap keys, so the order in which resolveAll visits jobs is not defined.
	 */
	private final Map<ImportJob, List<ImportDocumentReference>> documentRefsByJob = new HashMap<>();
	/**
	 * Candidates for resolveDocumentByJobs when a referenced document is created by another job in
	 * the same batch.
	 */
	private final List<ImportJob> jobEntries = new ArrayList<>();
	
	public ImportDocumentReferenceResolver(IuclidClient iuclidClient, IuclidEntityType parentEntityType, String parentEntityId, String originDocumentId, boolean searchDocRefsByUuid) {
		this.iuclidClient = iuclidClient;
		this.parentEntityType = parentEntityType;
		this.parentEntityId = parentEntityId;
		// Removes every "/0" so the id compares with bare UUIDs, e.g. "abc/0" becomes "abc".
		this.originDocumentId = originDocumentId != null ? originDocumentId.replace("/0", "") : null;
		this.searchDocRefsByUuid = searchDocRefsByUuid;
	}
	
	/**
	 * Only the per-batch references and jobs are dropped; caches, the parent entity and its
	 * document list survive into the next batch.
	 */
	public void clear() {
		this.documentRefsByJob.clear();
		this.jobEntries.clear();
	}
	
	/**
	 * Groups references per job, creating the list on first use; adding the same reference twice
	 * resolves it twice.
	 */
	public void add(ImportJob importJob, ImportDocumentReference iDocRef) {
		if(!this.documentRefsByJob.containsKey(importJob)) {
			this.documentRefsByJob.put(importJob, new ArrayList<>());
		}
		this.documentRefsByJob.get(importJob).add(iDocRef);
	}
	
	/**
	 * Returns null for a job that never had a reference added.
	 */
	public List<ImportDocumentReference> get(ImportJob importJob) {
		return this.documentRefsByJob.get(importJob);
	}
	
	public void addJobs(List<ImportJob> jobEntries) {
		this.jobEntries.addAll(jobEntries);
	}

	/**
	 * With nothing registered it returns without sending any progress event.
	 */
	public void resolveAll(String eventId, ImporterObserver observer) {
		if(this.documentRefsByJob.isEmpty()) {
			return;
		}
		
		// The total is the number of entries across all references, which is the unit the progress
		// events count in.
		int docRefAmount = this.documentRefsByJob.values()
			.stream()
			.flatMap(Collection::stream)
			.mapToInt(dr -> dr != null ? dr.getEntries().size() : 0)
			.sum();
		
		observer.next(ImporterEvent.DOCUMENT_REF, eventId, 0, docRefAmount);
		
		
		int processed = 0;
		for(ImportJob job: this.documentRefsByJob.keySet()) {
			for (ImportDocumentReference iDocRef : this.documentRefsByJob.get(job)) {

				// A missing "multiple" flag in the field definition counts as a single-valued
				// field.
				boolean multiple = iDocRef.getDefinition().get("multiple") != null 
						&& (iDocRef.getDefinition().get("multiple").asBoolean());
				
				List<JsonNode> docRefValues = new ArrayList<>();
				List<String> docRefEntryPaths = new ArrayList<>();
				
				for (int i = 0; i < iDocRef.getEntries().size(); i++) {
					// Entry paths get an index when the field is multiple or has several entries,
					// e.g. three entries yield the field path indexed 0, 1 and 2. A lone entry in
					// a single field keeps the plain path, so its violation attaches to the field
					// itself.
					String iDocRefEntryPath = multiple || iDocRef.getEntries().size() > 1
							? DefinitionJsonUtil.addPathIndex(iDocRef.getFieldPath(), i) : iDocRef.getFieldPath();					
					docRefEntryPaths.add(iDocRefEntryPath);
					ImportDocumentReferenceEntry iDocRefEntry = (ImportDocumentReferenceEntry) iDocRef.getEntries().get(i);
					
					// The assignment inside the try only completes on success, so in the catch
					// block this still holds the entry's own text.
					String resolvedDocRef = iDocRefEntry.toString();
					try {
						resolvedDocRef = resolve(job.getId(), iDocRef, iDocRefEntry);
						docRefValues.add(new TextNode(resolvedDocRef));
					} catch (Exception ex) {
						// The more specific prefix must be tested first, because "Multiple
						// matching documents" also starts with "Multiple".
						if (ex.getMessage() != null && ex.getMessage().startsWith("Multiple matching documents")) {
							job.addViolation(iDocRefEntryPath, new DocumentViolation(
									DocumentViolationCode.DOCREF_MULTIPLE_DOC, "<" + iDocRefEntry + ">"));
						}else if(ex.getMessage() != null && ex.getMessage().startsWith("Multiple")) {
							job.addViolation(iDocRefEntryPath, new DocumentViolation(
									DocumentViolationCode.DOCREF_MULTIPLE_ENT, "<" + iDocRefEntry + ">"));
						} else {
							job.addViolation(iDocRefEntryPath, new DocumentViolation(
									DocumentViolationCode.DOCREF_RESOLVE, "<" + iDocRefEntry + ">: " + ex.getMessage()));
						}
						job.getExtension().addDocumentReferenceDetail(iDocRefEntryPath, resolvedDocRef, iDocRefEntry.toString());
						// On failure the entry path is written in place of a key, which keeps
						// every value aligned with its entry.
						docRefValues.add(new TextNode(iDocRefEntryPath));
					}
				}
				
				// For array fields, each entry's violations are aggregated under the field's own
				// path.
				if(multiple) {
					for(String docRefEntryPath: docRefEntryPaths) {
						job.getExtension().getViolations().aggregate(iDocRef.getFieldPath(), docRefEntryPath);	
					}
				}
				
				processed += iDocRef.getEntries().size();
				
				// The total grows by whole references, so multiples of five can be skipped, e.g.
				// totals 3 then 7 send no event; the final call below always reports.
				if(processed % 5 == 0) {
					observer.next(ImporterEvent.DOCUMENT_REF, eventId, processed, docRefAmount);
				}
	
				// Every entry adds a value on success or failure, so this is empty only for a
				// reference with no entries, and the field is then left untouched.
				if(docRefValues.isEmpty()) {
					continue;
				}
				
				JsonNode parentNode = iDocRef.getParentNode();
				// A multiple field is replaced by a fresh array of all values; otherwise only the
				// first value is written.
				if(multiple) {
					//if field value is array set array
					ArrayNode arrayNode = this.om.createArrayNode();
					for (JsonNode docRefValue : docRefValues) {
						arrayNode.add(docRefValue);
					}
					((ObjectNode) parentNode).set(iDocRef.getFieldName(), arrayNode);
				}else {//Set single value
					((ObjectNode) parentNode).set(iDocRef.getFieldName(), docRefValues.get(0));
				}
			}
		}
		
		observer.next(ImporterEvent.DOCUMENT_REF, eventId, processed, docRefAmount);
	}
	
	/**
	 * Returns the first match in this order: UUID lookup, then per candidate type a
	 * parent-document and batch-job search or an entity search. Ambiguity or a missing parent
	 * entity throws at once and stops the remaining candidates.
	 */
	private String resolve(String jobId, ImportDocumentReference iDocRef, ImportDocumentReferenceEntry iDocRefEntry) throws IuclidClientException {
		// The comparison ignores case, and the origin id has already had "/0" removed in the
		// constructor.
		boolean isReferencingOriginDocument = this.originDocumentId != null 
				&& this.originDocumentId.equalsIgnoreCase(iDocRefEntry.getUuid());
		
		if(isReferencingOriginDocument) {
			throw new IllegalArgumentException("A document referencing itself is not allowed");
		}

		boolean searchByUuid = this.searchDocRefsByUuid 
				&& iDocRefEntry.getUuid() != null;
		
		if(searchByUuid) {
			// A null result means no usable UUID match, so name-based searching follows.
			String uuidSearchResult = resolveByUuid(iDocRefEntry);
			if(uuidSearchResult != null) {
				return uuidSearchResult;
			}
		}
		
		List<IuclidTypeIdentifier> possibleTypeIds = identifyPossibleTypeIds(iDocRef, iDocRefEntry);
		
		// With no name, the UUID serves as the name pattern, so a UUID-only entry can still match
		// by name.
		String name = iDocRefEntry.getName() == null ? iDocRefEntry.getUuid() : iDocRefEntry.getName();
		Pattern docNamePattern = DocumentSearchUtil.buildWildcardSearchPattern(name);
		
		for(IuclidTypeIdentifier typeId: possibleTypeIds) {
			// The entry text combined with this type identifier is the key into both search
			// caches.
			String searchIdentity = iDocRefEntry.toString(true, typeId.getIdentifier());
			if(IuclidEntityType.isDocument(typeId.getMaintype())) {
				String documentSearchResult = resolveDocument(docNamePattern, typeId, searchIdentity);
				if(documentSearchResult != null) {
					return documentSearchResult;
				}

				// Other jobs in the batch are consulted only after the parent's documents yield
				// nothing for this type.
				String documentJobSearchResult = resolveDocumentByJobs(jobId, docNamePattern, typeId);
				if(documentJobSearchResult != null) {
					return documentJobSearchResult;
				}
			} else {
				String entitySearchResult = resolveEntity(iDocRefEntry, typeId, searchIdentity);
				if(entitySearchResult != null) {
					return entitySearchResult;
				}
			}
		}
		
		// Reached when no candidate type produced a match; resolveAll records it as
		// DOCREF_RESOLVE.
		throw new IllegalArgumentException("No matching entries found");
	}
	
	/**
	 * Non-document entities are accepted by key directly. A document is accepted only if it
	 * belongs to the parent entity or to one of its templates; otherwise null falls through to
	 * name search.
	 */
	private String resolveByUuid(ImportDocumentReferenceEntry iDocRefEntry) throws IuclidClientException {
		DocumentHeader docRefHeader = searchByUuid(iDocRefEntry);
		if(docRefHeader == null) {
			return null;
		}
		
		IuclidTypeIdentifier typeId = new IuclidTypeIdentifier(docRefHeader.getDefinition());
		
		if(!IuclidEntityType.isDocument(typeId.getMaintype())) {
			return docRefHeader.getKey();
		}
		
		if(this.parentEntityType == null || this.parentEntityId == null) {
			throw new IllegalArgumentException("A document referenceType cannot be used without a parent entity: " + typeId.getIdentifier());
		}

		String docParentId = docRefHeader.getParentId();
		
		// Requires both the parent's type and its id to match the document's parent.
		if(this.parentEntityType.equals(IuclidEntityType.valueOf(docRefHeader.getParentDefinition()))
				&& this.parentEntityId.equals(docParentId)) {
			return docRefHeader.getKey();
		} else {
			if(this.parentEntity == null) {
				this.parentEntity = this.iuclidClient.getByUuid(this.parentEntityId);
				this.parentEntityTemplateIds = this.parentEntity.getHeader().getTemplates();
			}
			
			if(parentEntityTemplateIds != null) {
				for(String parentTemplateId : this.parentEntityTemplateIds) {
					// Template entries are keys, so their ids are extracted before comparing with
					// the document's parent id.
					if(docParentId.equals(IdHelper.getIdFromKey(parentTemplateId))) {
						return docRefHeader.getKey();
					}
				}
			}
			return null;
		}
	}
	
	/**
	 * Searches the cached parent document list by type and name; exactly one hit returns its key,
	 * more than one throws, and none returns null. Every outcome is cached.
	 */
	private String resolveDocument(Pattern docNamePattern, IuclidTypeIdentifier typeId, String searchIdentity) throws IuclidClientException {
		if (this.parentEntityType == null || this.parentEntityId == null) {
			throw new IllegalArgumentException( "A document referenceType cannot be used without a parent entity: " + typeId.getIdentifier());
		}

		// Fetched once per resolver, so documents added to the parent or its templates later are
		// not seen.
		if (this.parentEntityDocs == null) {
			if (this.parentEntity == null) {
				this.parentEntity = this.iuclidClient.getByUuid(this.parentEntityId);
				this.parentEntityTemplateIds = this.parentEntity.getHeader().getTemplates();
			}
			this.parentEntityDocs = this.iuclidClient.web().getEntityDocumentsByNameIdentifiers(this.parentEntityType, this.parentEntityId);
			
			if(this.parentEntityTemplateIds != null && !this.parentEntityTemplateIds.isEmpty() ) {
				for(String inheritedTemplateId : this.parentEntityTemplateIds) {
					this.parentEntityDocs.addAll(this.iuclidClient.web().getEntityDocumentsByNameIdentifiers(IuclidEntityType.TEMPLATE, inheritedTemplateId));	
				}
			}
		}

		// A cached failure rethrows the same exception instance, and a cached miss returns null
		// without searching again.
		DocRefSearchResult cachedSearchResult = this.docRefsCacheByDocParameters.get(searchIdentity);
		
		if (cachedSearchResult != null) {
			if (cachedSearchResult.getException() != null) {
				throw cachedSearchResult.getException();
			} else if (cachedSearchResult.getValue() == null) {
				return null;
			} else {
				return cachedSearchResult.getValue();
			}
		}
		
		// With a subtype the full identifier must match, otherwise only the main types. The origin
		// document is excluded, and the name must match the whole pattern, with a null name tested
		// as an empty string.
		List<EntityDocumentHeader> matchingDocHeaders = this.parentEntityDocs.stream()
			.filter(doc -> typeId.getSubtype() != null ? typeId.getIdentifier().equals(doc.getTypeIdentifier())
					: typeId.getMaintype().equals(new IuclidTypeIdentifier(doc.getTypeIdentifier()).getMaintype()))
			.filter(doc -> this.originDocumentId == null || !this.originDocumentId.equalsIgnoreCase(doc.getId()))
			.filter(doc -> docNamePattern.matcher(doc.getName() != null ? doc.getName() : "").matches())
			.toList();
		
		if (matchingDocHeaders.size() == 1) {
			String docResultVal = matchingDocHeaders.get(0).getKey();
			this.docRefsCacheByDocParameters.put(searchIdentity, new DocRefSearchResult(docResultVal));
			return matchingDocHeaders.get(0).getKey();
		} else if (matchingDocHeaders.size() > 1) {
			// This message maps to DOCREF_MULTIPLE_DOC in resolveAll.
			IllegalArgumentException ex = new IllegalArgumentException("Multiple matching documents found");
			this.docRefsCacheByDocParameters.put(searchIdentity, new DocRefSearchResult(ex));
			throw ex;
		} else { // Size 0
			// Both fields null records a search that found nothing.
			this.docRefsCacheByDocParameters.put(searchIdentity, new DocRefSearchResult(null, null));
			return null;
		}
		
	}
		
	/**
	 * Looks for exactly one other job creating a document of this type whose identifier matches
	 * the name pattern; results are not cached.
	 */
	private String resolveDocumentByJobs(String jobId, Pattern docNamePattern, IuclidTypeIdentifier typeId) {
		List<ImportJob> matchingJobs = this.jobEntries.stream()
			.filter(j -> !jobId.equals(j.getId()))
			.filter(j -> typeId.getIdentifier().equals(j.getEntityType()))
			.filter(j -> docNamePattern.matcher(j.getIdentifier() != null ? j.getIdentifier() : "").matches())
			.toList();

		if (matchingJobs.size() == 1) {
			return DOC_REF_JOB_PREFIX + matchingJobs.getFirst().getId();
		} else if (matchingJobs.size() > 1) {
			// Same message as for parent documents, so it maps to DOCREF_MULTIPLE_DOC.
			throw new IllegalArgumentException("Multiple matching documents found");
		} else {
			return null;
		}
	}
	
	/**
	 * Results, misses and IllegalArgumentExceptions are cached by search identity;
	 * IuclidClientExceptions pass through uncached, so a later call with the same identity queries
	 * the server again.
	 */
	private String resolveEntity(ImportDocumentReferenceEntry iDocRefEntry, IuclidTypeIdentifier typeId, String searchIdentity) throws IuclidClientException {
		DocRefSearchResult cachedSearchResult = this.docRefsCacheBySearchParameters.get(searchIdentity);
		
		if(cachedSearchResult != null) {
			if(cachedSearchResult.getException() != null) {
				throw cachedSearchResult.getException();
			} else if (cachedSearchResult.getValue() == null) {
				return null;
			} else {
				return cachedSearchResult.getValue();
			}
		}

		try {
			JsonNode result = searchEntity(iDocRefEntry, typeId);
			
			String resultValue = null;
			
			if (result != null) {
				String resultKey = result.get("key").asText();
				// A result that is the origin entity itself counts as no match, e.g. key "abc/0"
				// with origin "ABC" gives null.
				String resultId = resultKey.replace("/0", "");
				resultValue = originDocumentId != null && originDocumentId.equalsIgnoreCase(resultId)
						? null
						: resultKey;
			}
			
			if (resultValue != null) {
				this.docRefsCacheBySearchParameters.put(searchIdentity, new DocRefSearchResult(resultValue));
				return resultValue;
			} else {
				this.docRefsCacheBySearchParameters.put(searchIdentity, new DocRefSearchResult(null, null));
				return null;
			}

		} catch (IuclidClientException ex) {
			throw ex;
		} catch (IllegalArgumentException ex) {
			this.docRefsCacheBySearchParameters.put(searchIdentity, new DocRefSearchResult(ex));
			throw ex;
		}
	}
	
	/**
	 * An explicit type on the entry is the sole candidate; otherwise every referenceTypes value
	 * from the definition is tried in listed order. A main type unknown to IuclidEntityType fails
	 * the whole entry.
	 */
	private List<IuclidTypeIdentifier> identifyPossibleTypeIds(ImportDocumentReference iDocRef, ImportDocumentReferenceEntry iDocRefEntry) {
		List<IuclidTypeIdentifier> possibleTypeIds = new ArrayList<>();
		
		IuclidTypeIdentifier refTypeId = iDocRefEntry.getType();
		
		if(refTypeId != null) {
			try {
				// Called only to check that the main type names a known IuclidEntityType; its
				// result is not used.
				IuclidEntityType.valueOf(refTypeId.getMaintype());
				possibleTypeIds.add(refTypeId);
			}catch (Exception ex) {
				throw new IllegalArgumentException("DocumentReference type is not a known IUCLID entity type <" + refTypeId.getMaintype() +">: " + iDocRef.getDefinitionPath() + " - " + iDocRefEntry.toString());
			}
		} else {
			// Assumes the definition holds referenceTypes as an array whenever the entry has no
			// explicit type.
			Iterator<JsonNode> refTypeIter = ((ArrayNode) iDocRef.getDefinition().get("referenceTypes")).elements();
			while (refTypeIter.hasNext()) {
				IuclidTypeIdentifier posRefTypeId = new IuclidTypeIdentifier(refTypeIter.next().asText());// input is array
				
				
				try {
					IuclidEntityType.valueOf(posRefTypeId.getMaintype());
					possibleTypeIds.add(posRefTypeId);
				} catch (Exception ex) {
					throw new IllegalArgumentException("referenceType is not a known entity type: " + posRefTypeId.getIdentifier());
				}
			}
		}
		
		return possibleTypeIds;
	}
	
	/**
	 * Both hits and misses are cached, so each UUID is fetched from the server at most once per
	 * resolver.
	 */
	private DocumentHeader searchByUuid(ImportDocumentReferenceEntry iDocRefEntry) throws IuclidClientException {
		String uuid = iDocRefEntry.getUuid();

		if (this.docRefsCacheById.containsKey(iDocRefEntry.getUuid())) {
			return this.docRefsCacheById.get(iDocRefEntry.getUuid());
		}

		DocumentEnvelope docEnv = this.iuclidClient.getByUuid(uuid);
		
		if (docEnv != null) {
			this.docRefsCacheById.put(iDocRefEntry.getUuid(), docEnv.getHeader());
			return docEnv.getHeader();
		} else {
			this.docRefsCacheById.put(iDocRefEntry.getUuid(), null);
			return null;
		}
	}
	
	private JsonNode searchEntity(ImportDocumentReferenceEntry iDocRefEntry, IuclidTypeIdentifier typeId) throws IuclidClientException {
		IuclidEntityType entType = IuclidEntityType.valueOf(typeId.getMaintype());
		String name = iDocRefEntry.getName();
		
		// Default attributes for types without a case below: the full type identifier and the
		// entry name.
		IuclidSearchAttribute[] searchAttributes = new IuclidSearchAttribute[] {
				new IuclidSearchAttribute("doc.type", typeId.getIdentifier()),
				new IuclidSearchAttribute("doc.name", name, true)};

		if(IuclidEntityType.LITERATURE.equals(entType)) {
			// Literature is searched by title and, when given, owner study number; a missing
			// parameter leaves a null slot in the array.
			searchAttributes = new IuclidSearchAttribute[] {
				new IuclidSearchAttribute("lit.title", name, true),
				iDocRefEntry.getParams().containsKey("owner_study_no") ? 
					new IuclidSearchAttribute("lit.owner_study_no", (String) iDocRefEntry.getParams().get("owner_study_no"), true) :
					null
				};
		} else if(IuclidEntityType.REFERENCE_SUBSTANCE.equals(entType)) {
			searchAttributes = new IuclidSearchAttribute[] {
				new IuclidSearchAttribute("doc.type", IuclidEntityType.REFERENCE_SUBSTANCE.toString()),
				new IuclidSearchAttribute("ref_sub.name", name, true),
				iDocRefEntry.getParams().containsKey("cas_number") ? 
					new IuclidSearchAttribute("ref_sub.cas_number", (String) iDocRefEntry.getParams().get("cas_number"), true) :
					null,
				iDocRefEntry.getParams().containsKey("cas_name") ? 
					new IuclidSearchAttribute("ref_sub.cas_name", (String) iDocRefEntry.getParams().get("cas_name"), true) : 
					null,
				};
		} else if(IuclidEntityType.LEGAL_ENTITY.equals(entType)) {
			searchAttributes = new IuclidSearchAttribute[] {
				new IuclidSearchAttribute("doc.type", IuclidEntityType.LEGAL_ENTITY.toString()),
				new IuclidSearchAttribute("le.name", name, true),
			};
		} else if(IuclidEntityType.CONTACT.equals(entType)) {
			// Contacts are matched by last name taken from the entry name; organisation is always
			// added, with a null value when the parameter is absent.
			searchAttributes = new IuclidSearchAttribute[] {
				iDocRefEntry.getParams().containsKey("first_name") ? 
						new IuclidSearchAttribute("contact.first_name", (String) iDocRefEntry.getParams().get("first_name"), true) : 
						null,
				new IuclidSearchAttribute("contact.last_name", name, true),
				new IuclidSearchAttribute("contact.organisation", (String) iDocRefEntry.getParams().get("organisation"), true),
			};
		} else if(IuclidEntityType.SUBSTANCE.equals(entType)) {
			searchAttributes = new IuclidSearchAttribute[] {
				new IuclidSearchAttribute("doc.type", IuclidEntityType.SUBSTANCE.toString()),
				new IuclidSearchAttribute("sub.chemical", name, true),
			};
		} else if(IuclidEntityType.MIXTURE.equals(entType)) {
			searchAttributes = new IuclidSearchAttribute[] {
				new IuclidSearchAttribute("doc.type", IuclidEntityType.MIXTURE.toString()),
				new IuclidSearchAttribute("mix.name", name, true),
			};
		} else if (IuclidEntityType.TEMPLATE.equals(entType)) {
			searchAttributes = new IuclidSearchAttribute[] {
				new IuclidSearchAttribute("doc.type", IuclidEntityType.TEMPLATE.toString()),
				new IuclidSearchAttribute("doc.name", name, true),
			};
		}	
		
		return this.iuclidClient.searchEntity(
				entType, 
				searchAttributes);
	}
	
	/**
	 * Cached outcome of one search: a value, a recorded miss (both null) or an exception to
	 * rethrow.
	 */
	private class DocRefSearchResult {
		private String value;
		private IllegalArgumentException ex;
		
		public DocRefSearchResult(String value) {
			this(value, null);
		}
		
		public DocRefSearchResult(IllegalArgumentException ex) {
			this(null, ex);
		}
		
		public DocRefSearchResult(String value, IllegalArgumentException ex) {
			this.value = value;
			this.ex = ex;
		}
		
		public String getValue() {
			return value;
		}
		
		public IllegalArgumentException getException() {
			return ex;
		}
	}

	/**
	 * Affects only later resolve calls; UUID results cached so far are kept.
	 */
	public void setSearchDocRefsByUuid(boolean search) {
		this.searchDocRefsByUuid = search;
	}
}
