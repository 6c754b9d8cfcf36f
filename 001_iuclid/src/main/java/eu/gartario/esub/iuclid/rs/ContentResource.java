/*
 * Serves paste, edit and compare operations on document content over JAX-RS, under the content
 * path. Each endpoint reads the definition cached in defMgr for the current client's version and
 * rejects document types that definition does not know. Paste goes through PasteEventHandler, edit
 * goes through a one-value import job built by Importer, and compare loads two documents by uuid
 * and runs DocumentComparer. Paste and edit reply with an envelope of [content, extension]. The
 * extension comes from DocumentExtensionResolver, with its paths made relative to the URL's
 * docType.
 */
package eu.gartario.esub.iuclid.rs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import eu.gartario.esub.iuclid.DocumentDefinition;
import eu.gartario.esub.iuclid.client.entities.DocumentEnvelope;
import eu.gartario.esub.iuclid.client.entities.IuclidEntityType;
import eu.gartario.esub.iuclid.client.entities.IuclidItemType;
import eu.gartario.esub.iuclid.definition.IuclidDefinition;
import eu.gartario.esub.iuclid.definition.IuclidTypeIdentifier;
import eu.gartario.esub.iuclid.definition.util.DefinitionJsonUtil;
import eu.gartario.esub.iuclid.exceptions.IuclidError;
import eu.gartario.esub.iuclid.exceptions.IuclidException;
import eu.gartario.esub.iuclid.ext.DocumentExtension;
import eu.gartario.esub.iuclid.ext.DocumentExtensionResolver;
import eu.gartario.esub.iuclid.io.ImportJob;
import eu.gartario.esub.iuclid.io.ImportLine;
import eu.gartario.esub.iuclid.io.Importer;
import eu.gartario.esub.iuclid.io.compare.DocumentCompareResult;
import eu.gartario.esub.iuclid.io.compare.DocumentComparer;
import eu.gartario.esub.iuclid.io.edit.EditEventDetails;
import eu.gartario.esub.iuclid.io.edit.EditEventResult;
import eu.gartario.esub.iuclid.io.edit.PasteEventDetails;
import eu.gartario.esub.iuclid.io.edit.PasteEventHandler;
import eu.gartario.esub.iuclid.io.edit.PasteEventResult;
import eu.gartario.esub.iuclid.io.util.DocumentTraverseUtil;
import eu.gartario.esub.iuclid.util.IuclidDefinitionManager;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import jakarta.transaction.Transactional;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Path("content")
@Singleton
public class ContentResource extends BaseResource {
	
	/**
	 * Supplies the definition cache keyed by client version; every endpoint here reads its
	 * definition through it.
	 */
	@Inject
	private IuclidDefinitionManager defMgr;

	@POST
	@Path("{docType}/{docId}/paste")
	@Produces(MediaType.APPLICATION_JSON)
	@Transactional
	public PasteEventResult paste(@PathParam("docType") String docType, @PathParam("docId") String docId, PasteEventDetails pasteDetails) throws Exception {
		// Picks the definition matching the version reported by the current client; it is used for
		// validation, pasting and extension resolution.
		IuclidDefinition iuclidDef = defMgr.getCache().get(this.getClient().getVersion());
		// Rejects an unknown docType with IE_1000 before any paste work starts.
		if (!iuclidDef.getDocumentDefinitions().containsKey(docType)) {
			throw new IuclidException(IuclidError.IE_1000_GENERAL_ERROR, new String[] {"Unknown document type: " + docType});
		}
		PasteEventHandler handler = new PasteEventHandler(getClient(), iuclidDef);
		// The handler gets the client and the definition, so the pasted content is built against
		// the same version that was validated above.
		PasteEventResult pastedResult = handler.paste(pasteDetails);
		
		// Index 2 is removed before index 1 so the second removal still hits the original second
		// element: [a, b, c] becomes [a, b], then [a]. The reverse order would turn [a, b, c] into
		// [a, c] and then [a], dropping b's neighbour instead.
		pastedResult.getEnvelope().remove(2);
		pastedResult.getEnvelope().remove(1);
		
		DocumentExtensionResolver resolver = new DocumentExtensionResolver(getClient(), iuclidDef);
		// Element 0, the only one left after the removals, is the content the extension is
		// resolved against, together with the paste path.
		DocumentExtension docExt = resolver.resolveExtension(pastedResult.getExtension(), docType, pasteDetails.getPath(), pastedResult.getEnvelope().get(0));
		// Extension paths are made relative to the pasted path inside the docType's type
		// definition.
		docExt.relativizePaths(iuclidDef.getTypeDefinitions().get(new IuclidTypeIdentifier(docType)), pasteDetails.getPath());
		
		ObjectMapper om = new ObjectMapper();
		// Appending the serialized extension gives the response envelope the shape [content,
		// extension].
		pastedResult.getEnvelope().add(om.valueToTree(docExt));
		
		return pastedResult;
	}
	
	@POST
	@Path("{docType}/{docId}/edit")
	@Produces(MediaType.APPLICATION_JSON)
	@Transactional
	public EditEventResult edit(@PathParam("docType") String docType, @PathParam("docId") String docId, EditEventDetails details) throws Exception {
		// Generate importjob to obtain block content
		IuclidDefinition iuclidDef = defMgr.getCache().get(this.getClient().getVersion());
		// The URL docType and details.getDocumentType() can differ. The value is validated against
		// the second, while the extension is later relativized against the first, so both must be
		// known.
		if (!iuclidDef.getDocumentDefinitions().containsKey(docType)) {
			throw new IuclidException(IuclidError.IE_1000_GENERAL_ERROR, new String[] {"Unknown document type: " + docType});
		}
		if (!iuclidDef.getDocumentDefinitions().containsKey(details.getDocumentType())) {
			throw new IuclidException(IuclidError.IE_1000_GENERAL_ERROR, new String[] {"Unknown document type: " + details.getDocumentType()});
		}
		DocumentDefinition docDef = iuclidDef.getDocumentDefinitions().get(details.getDocumentType());
		// The type definition keyed by this document's identifier is the schema the import block
		// is checked against.
		IuclidTypeIdentifier typeId = new IuclidTypeIdentifier(docDef);
		JsonNode typeDef = iuclidDef.getTypeDefinitions().get(typeId);

		// Prepare importjob parameters
		String defPath = DefinitionJsonUtil.convertContentToDefinitionPath(details.getPath());
		// String.split takes a regex, so the dot is escaped; an unescaped "." would match every
		// character. For example, "a.b.c" splits into ["a", "b", "c"].
		String[] defPathElems = defPath.split("\\.");
		DefinitionJsonUtil.getEntryDefinition(typeDef, defPathElems);
		IuclidEntityType parentType = null;
		try {
			// Enum.valueOf throws IllegalArgumentException for any name that is not a constant; it
			// is rethrown as IE_1000 naming the bad parent type.
			parentType = IuclidEntityType.valueOf(details.getParentType());
		} catch (IllegalArgumentException ex) {
			throw new IuclidException(IuclidError.IE_1000_GENERAL_ERROR, new String[] {"Unknown parent document type: " + details.getParentType()});
		}
		
		// create importer to create importjob
		Importer importer = new Importer(this.getClient(), parentType, details.getParentId(), details.getDocumentId(), iuclidDef, true);
		ImportLine headerLine = new ImportLine(0, new String[] {defPath});
		// One data line at index 1 holds the raw content, so the job imports exactly one value at
		// that path.
		List<ImportLine> lines = Arrays.asList(
			new ImportLine(1, new String[] {details.getContent()})
		);
		
		ImportJob editJob = importer.importBlock(docId, typeId, typeDef, headerLine, lines);

		EditEventResult editResult = new EditEventResult();
		// Only the node at the definition path is taken from the job's JSON, so envelope element 0
		// holds just the edited value.
		JsonNode editedContent = DocumentTraverseUtil.getByDefinitionPath(editJob.getJson(), defPathElems);
		editResult.getEnvelope().add(editedContent);
		
		// prepare extension included in response
		DocumentExtensionResolver resolver = new DocumentExtensionResolver(getClient(), iuclidDef);
		// Same resolution as in paste, but against the import job's extension and the edited node.
		DocumentExtension docExt = resolver.resolveExtension(editJob.getExtension(), docType, details.getPath(), editResult.getEnvelope().get(0));
		docExt.relativizePaths(iuclidDef.getTypeDefinitions().get(new IuclidTypeIdentifier(docType)), details.getPath());
		
		// Echoes the request details so the caller can match the result to its edit.
		editResult.setDetails(details);
		
		// include extension
		ObjectMapper om = new ObjectMapper();
		editResult.getEnvelope().add(om.valueToTree(docExt));
		
		return editResult;
	}
	
	/**
	 * The response is a JSON array string [envelope1, envelope2, diffPaths].
	 */
	@GET
	@Path("{docId1}/{docId2}/compare")
	@Produces(MediaType.APPLICATION_JSON)
	@Transactional
	public String compare(@PathParam("docId1") String docId1, @PathParam("docId2") String docId2) throws Exception {
		// Get documents & their ids
		DocumentEnvelope docEnv1 = null;
		DocumentEnvelope docEnv2 = null;
		
		// A null lookup and any client failure are both turned into IE_7000, carrying the failing
		// uuid and the cause's message.
		try {
			docEnv1 = getClient().getByUuid(docId1);
			if (docEnv1 == null) {
				throw new IllegalArgumentException("Cannot find content with uuid <" + docId1 + ">");
			}
		} catch (Exception ex) {
			throw new IuclidException(IuclidError.IE_7000_COMPARE_LOAD, new String[] {docId1, ex.getMessage()});
		}
		
		try {
			docEnv2 = getClient().getByUuid(docId2);
			if (docEnv2 == null) {
				throw new IllegalArgumentException("Cannot find content with uuid <" + docId2 + ">");
			} 
		} catch (Exception ex) {
			throw new IuclidException(IuclidError.IE_7000_COMPARE_LOAD, new String[] {docId2, ex.getMessage()});
		}

		// Only documents built on the same definition can be compared; a mismatch raises IE_7010
		// naming both definitions.
		if (!docEnv1.getHeader().getDefinition().equals(docEnv2.getHeader().getDefinition())) {
			throw new IuclidException(IuclidError.IE_7010_COMPARE_TYPE, new String[] {docEnv1.getHeader().getDefinition(), docEnv2.getHeader().getDefinition()});
		}
		
		// Retrieve definition for current document type
		String docType = docEnv1.getHeader().getDefinition();
		// The type comes from the stored document header, not from the URL, so it is validated
		// against the definition here.
		IuclidDefinition iuclidDef = defMgr.getCache().get(this.getClient().getVersion());
		if (!iuclidDef.getDocumentDefinitions().containsKey(docType)) {
			throw new IuclidException(IuclidError.IE_1000_GENERAL_ERROR, new String[] {"Unknown document type: " + docType});
		}
		DocumentDefinition docDef = iuclidDef.getDocumentDefinitions().get(docType);
		
		// Resolve attachment extensions of both documents
		JsonNode docNode1 = this.getClient().getByUuid(docId1).getRaw();
		JsonNode docNode2 = this.getClient().getByUuid(docId2).getRaw();
		Set<IuclidItemType> attachmentTypeFilter = new HashSet<IuclidItemType>();
		// This first pass restricts extension resolution to Attachment items.
		attachmentTypeFilter.add(IuclidItemType.Attachment);
		
		DocumentExtensionResolver compareResolver = new DocumentExtensionResolver(getClient(), defMgr.getCache().get(this.getClient().getVersion()), attachmentTypeFilter);
		compareResolver.resolveEnvelopeExtension(docNode1);
		compareResolver.resolveEnvelopeExtension(docNode2);
		
		// Generate comparison
		DocumentComparer comparer = new DocumentComparer(docDef, docNode1, docNode2);
		// The comparer is driven by the document definition and yields two compared documents plus
		// the paths that differ.
		DocumentCompareResult compResult = comparer.compare();

		ObjectMapper om = new ObjectMapper();
		ArrayNode comparedEnv1 = om.createArrayNode();
		// Each compared envelope is rebuilt from the first two elements of the comparer's output
		// for that document.
		comparedEnv1.add(compResult.getDocument1().get(0));
		comparedEnv1.add(compResult.getDocument1().get(1));
		ArrayNode comparedEnv2 = om.createArrayNode();
		comparedEnv2.add(compResult.getDocument2().get(0));
		comparedEnv2.add(compResult.getDocument2().get(1));
		
		// Resolve extensions of the compared envelopes
		DocumentExtensionResolver resultResolver = new DocumentExtensionResolver(getClient(), defMgr.getCache().get(this.getClient().getVersion()));
		resultResolver.resolveEnvelopeExtension(comparedEnv1);
		resultResolver.resolveEnvelopeExtension(comparedEnv2);
		
		ArrayNode compareResult = om.createArrayNode();
		compareResult.add(comparedEnv1);
		compareResult.add(comparedEnv2);
		// Diff paths are serialized as the third element, after the two envelopes.
		compareResult.add(om.valueToTree(compResult.getDiffPaths()));

		// return diff results
		return compareResult.toString();
	}
}
