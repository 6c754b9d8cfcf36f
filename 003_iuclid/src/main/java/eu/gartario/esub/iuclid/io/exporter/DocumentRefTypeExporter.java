/*
 * Describes a referenced document by its header and, for some definitions, fields read from its
 * JSON body. The three-argument exportEnvelope fills a given object node: type, then literature
 * study number and title, reference substance CAS number, CAS name and name, contact names and
 * organisation, or just the name for any other definition. The two-argument form builds a fresh
 * node through it and renders it as key:value pairs joined by semicolons, in the same branch
 * order. The plain exportNode and exportValue pass the reference through unchanged.
 */
package eu.gartario.esub.iuclid.io.exporter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import eu.gartario.esub.iuclid.client.entities.DocumentEnvelope;
import eu.gartario.esub.iuclid.client.entities.IuclidEntityType;
import eu.gartario.esub.iuclid.client.entities.IuclidItemType;
import eu.gartario.esub.iuclid.definition.DefinitionEntry;

import java.util.StringJoiner;

import org.apache.commons.lang3.StringUtils;

public class DocumentRefTypeExporter extends AbstractTypeExporter {

	/**
	 * Hides the inherited mapper field; this instance is the one used for parsing bodies and
	 * creating nodes in this class.
	 */
	private final ObjectMapper om = new ObjectMapper();

	@Override
	public boolean isExportingType(final String entryType) {
		return IuclidItemType.DocumentReference.is(entryType);
	}

	@Override
	public JsonNode exportNode(ObjectNode entryDef, JsonNode entryNode) {
		return entryNode;
	}

	@Override
	public String exportValue(ObjectNode entryDef, JsonNode entryNode) {
		return entryNode.asText();
	}

	/**
	 * Mutates and returns the node it is given; callers passing an existing reference node get
	 * type and extra fields added and its uuid removed.
	 */
	public ObjectNode exportEnvelope(final DefinitionEntry def, final DocumentEnvelope docEnv, final ObjectNode docRefNode)
			throws JsonProcessingException {
		docRefNode.set("type", TextNode.valueOf(docEnv.getHeader().getDefinition()));
		// A missing header name becomes an empty string, so the name and title fields are always
		// set as text.
		final String name = docEnv.getHeader().getName() != null ? docEnv.getHeader().getName() : "";
		if(IuclidEntityType.LITERATURE.toString().equals(docEnv.getHeader().getDefinition())) {
			// The body is parsed as JSON; malformed text raises JsonProcessingException out of
			// this method.
			final JsonNode json = om.readTree(docEnv.getBody());
			final JsonNode generalInfo = json.get("GeneralInfo");
			if(generalInfo!=null) {
				final JsonNode studyNo = generalInfo.get("CompanyOwnerStudyNo");
				// textValue is null for non-text nodes, so a numeric or object study number is
				// skipped rather than stringified.
				final String studyNoVal = studyNo!=null ? studyNo.textValue() : null;
				if(studyNoVal!=null) {
					docRefNode.set("owner_study_no", TextNode.valueOf(studyNoVal));
				}
			}
			// Stored already quoted, e.g. name Report becomes "Report".
			docRefNode.set("title", TextNode.valueOf(wrapInQuotes(name)));
		}
		else if(IuclidEntityType.REFERENCE_SUBSTANCE.toString().equals(docEnv.getHeader().getDefinition())) {
			final JsonNode json = om.readTree(docEnv.getBody());
			final JsonNode inventory = json.get("Inventory");
			if(inventory!=null) {
				final JsonNode casNumberNode = inventory.get("CASNumber");
				final String casNumber = casNumberNode!=null ? casNumberNode.textValue() : null;
				if(casNumber!=null) {
					docRefNode.set("cas_number", TextNode.valueOf(casNumber));
				}
				final JsonNode casNameNode = inventory.get("CASName");
				final String casName = casNameNode!=null ? casNameNode.textValue() : null;
				if(casName!=null) {
					docRefNode.set("cas_name", TextNode.valueOf(casName));
				}
			}
			docRefNode.set("name", TextNode.valueOf(wrapInQuotes(name)));
		}
		else if(IuclidEntityType.CONTACT.toString().equals(docEnv.getHeader().getDefinition())) {
			final JsonNode json = om.readTree(docEnv.getBody());
			final JsonNode generalInfo = json.get("GeneralInfo");
			if(generalInfo!=null) {
				final JsonNode firstNameNode = generalInfo.get("FirstName");
				final String firstNameVal = firstNameNode!=null ? firstNameNode.textValue() : null;
				if(firstNameVal!=null) {
					docRefNode.set("first_name", TextNode.valueOf(firstNameVal));
				}
				final JsonNode lastNameNode = generalInfo.get("LastName");
				final String lastNameVal = lastNameNode!=null ? lastNameNode.textValue() : null;
				if(lastNameVal!=null) {
					docRefNode.set("last_name", TextNode.valueOf(lastNameVal));
				}
				final JsonNode organisationNode = generalInfo.get("Organisation");
				final String organisationVal = organisationNode!=null ? organisationNode.textValue() : null;
				if(organisationVal!=null) {
					docRefNode.set("organisation", TextNode.valueOf(organisationVal));
				}
			}
		}
		else {
			docRefNode.set("name", TextNode.valueOf(wrapInQuotes(name)));
		}
		// The reference uuid is removed so the exported description holds only readable fields.
		docRefNode.remove("uuid");
		return docRefNode;
	}

	public String exportEnvelope(final DefinitionEntry def, final DocumentEnvelope docEnv) throws JsonProcessingException {
		ObjectNode docRefNode = om.createObjectNode();
		docRefNode = exportEnvelope(def, docEnv, docRefNode);
		final StringJoiner resultValue = new StringJoiner(";");
		// Type always comes first; for a literature entry the result looks like
		// type:<definition>;owner_study_no:S1;title:"Report".
		resultValue.add("type:"+docRefNode.get("type").asText());
		if(IuclidEntityType.LITERATURE.toString().equals(docEnv.getHeader().getDefinition())) {
			if(docRefNode.hasNonNull("owner_study_no")) {
				resultValue.add("owner_study_no:"+docRefNode.get("owner_study_no").asText());
			}
			// The title is already quoted, and wrapIfMissing adds nothing to a value that starts
			// and ends with a quote, so it is not doubled.
			resultValue.add("title:"+wrapInQuotes(docRefNode.get("title").asText()));
		}
		else if(IuclidEntityType.REFERENCE_SUBSTANCE.toString().equals(docEnv.getHeader().getDefinition())) {
			if(docRefNode.hasNonNull("cas_number")) {
				resultValue.add("cas_number:"+docRefNode.get("cas_number").asText());
			}
			if(docRefNode.hasNonNull("cas_name")) {
				resultValue.add("cas_name:"+docRefNode.get("cas_name").asText());
			}
			resultValue.add("name:"+wrapInQuotes(docRefNode.get("name").asText()));
		}
		else if(IuclidEntityType.CONTACT.toString().equals(docEnv.getHeader().getDefinition())) {
			if(docRefNode.hasNonNull("first_name")) {
				resultValue.add("first_name:"+docRefNode.get("first_name").asText());
			}
			if(docRefNode.hasNonNull("last_name")) {
				resultValue.add("last_name:"+docRefNode.get("last_name").asText());
			}
			if(docRefNode.hasNonNull("organisation")) {
				resultValue.add("organisation:"+docRefNode.get("organisation").asText());
			}
		}
		else {
			resultValue.add("name:"+wrapInQuotes(docRefNode.get("name").asText()));
		}
		return resultValue.toString();
	}

	/**
	 * Adds a double quote only at the end or ends lacking one, e.g. "abc (quote at start only)
	 * becomes "abc".
	 */
	private String wrapInQuotes(String text) {
		return StringUtils.wrapIfMissing(text, '"');
	}
}
