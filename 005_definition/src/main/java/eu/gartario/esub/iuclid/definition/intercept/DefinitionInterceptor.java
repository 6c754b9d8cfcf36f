/*
 * Normalises IUCLID type definitions and phrase groups. A type definition is written as XML under
 * a "document" root and passed in order through three XSLT transformers. It is then read back and
 * repaired: "@lang" is renamed around the round trip, single items become arrays again, and text
 * is parsed back to booleans and numbers by field name. A code-based transformer runs last. For
 * phrase groups, top-level phrases get the group code as parent, and in hierarchical groups each
 * phrase builds its hierarchy from the parent phrases.
 */
package eu.gartario.esub.iuclid.definition.intercept;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.ser.ToXmlGenerator;
import com.fasterxml.jackson.dataformat.xml.ser.XmlSerializerProvider;
import com.fasterxml.jackson.dataformat.xml.util.XmlRootNameLookup;

import eu.gartario.esub.iuclid.DocumentDefinition;
import eu.gartario.esub.iuclid.client.entities.phrases.PhraseGroupElem;
import eu.gartario.esub.iuclid.definition.NullSerializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.lang3.StringUtils;

public class DefinitionInterceptor {

	private static final String XML_DEFINITION_ROOT_NAME = "document";

	private static final String XML_LANG_ELEM = "@lang";
	private static final String XML_LANG_ELEM_SAFE = "_lang";

	/**
	 * Reading XML back yields text values, and single elements instead of arrays. These lists name
	 * the fields whose array, boolean or number types rebuildFieldTypes restores on every
	 * definition node.
	 */
	private static final String[] FIELD_NAMES_ARRAYS = new String[] { "tags", "referenceTypes", "defaultPhrases", "boundQualifiers", "lowerBoundQualifiers", "upperBoundQualifiers" };
	private static final String[] FIELD_NAMES_BOOLEANS = new String[] { "multilingual", "documentSummaryPart", "tabular", "multiple", "required", "hierarchical", "remarks", "detail", "halfBounded", "confidential", "multiline", "export" };
	private static final String[] FIELD_NAMES_INTEGERS = new String[] { "remarksMaxLength", "maxLength" };
	private static final String[] FIELD_NAMES_DOUBLES = new String[] { "min", "max" };

	/**
	 * Applied in the order the constructor adds them, each taking the previous one's XML output.
	 */
	private final List<DefinitionInterceptorXmlTransformer> xmlTransformers = new ArrayList<>();
	private final DefinitionInterceptorCodeTransformer codeTransformer = new DefinitionInterceptorCodeTransformer();

	private final XmlMapper mapper;
	private final ObjectMapper om = new ObjectMapper();

	public DefinitionInterceptor() throws TransformerConfigurationException {
		XmlSerializerProvider provider = new XmlSerializerProvider(new XmlRootNameLookup());
		// Null values are written through NullSerializer instead of the mapper's default.
		provider.setNullValueSerializer(new NullSerializer());
		mapper = new XmlMapper();
		mapper.setSerializerProvider(provider);
		mapper.configure(ToXmlGenerator.Feature.WRITE_XML_DECLARATION, true);

		xmlTransformers.add(new DefinitionInterceptorXmlTransformer("xslt/document.name.xslt", true));
		xmlTransformers.add(new DefinitionInterceptorXmlTransformer("xslt/dataProtection.contents.xslt", false));
		xmlTransformers.add(new DefinitionInterceptorXmlTransformer("xslt/dataProtection.legislation.xslt", false));
	}

	//Builds the phrase hierarchy of every phrase group
	public Map<String, Set<PhraseGroupElem>> intercept(Map<String, Set<PhraseGroupElem>> phrasegroups) {
		for (String phraseGroupCode : phrasegroups.keySet()) {
			buildPhrasegroupHierarchy(phraseGroupCode, phrasegroups.get(phraseGroupCode));
		}
		return phrasegroups;
	}

	public static void buildPhrasegroupHierarchy(final String phraseGroupCode, Set<PhraseGroupElem> phrases) {
		// This must be computed before the next line fills in missing parents, or every group
		// would look hierarchical.
		boolean isHierarchical = phrases.stream().anyMatch(p -> p.getParentCode() != null);
		phrases.stream().filter(p -> p.getParentCode() == null).forEach(p -> p.setParentCode(phraseGroupCode));
		if (isHierarchical) {
			// After the defaulting above no parent code is null. Collectors.toMap throws
			// IllegalStateException if two parent phrases share a code.
			Set<String> parentPhraseCodes = phrases.stream().map(PhraseGroupElem::getParentCode).filter(parentCode -> !parentCode.equals(phraseGroupCode)).collect(Collectors.toSet());
			Map<String, PhraseGroupElem> parentPhrasesByCode = phrases.stream().filter(p -> parentPhraseCodes.contains(p.getPhrase().getCode())).collect(Collectors.toMap(p -> p.getPhrase().getCode(), Function.identity()));
			phrases.forEach(p -> {
				p.buildHierarchy(phraseGroupCode, parentPhrasesByCode);
			});
		}
	}

	public DocumentDefinition intercept(DocumentDefinition docDef) throws JsonProcessingException, TransformerException {
		// The POJO goes through a Jackson tree and back, so the result is a new DocumentDefinition
		// built from the intercepted tree.
		return om.treeToValue(intercept((ObjectNode) om.valueToTree(docDef)), DocumentDefinition.class);
	}

	public ObjectNode intercept(ObjectNode typeDefinition) throws JsonProcessingException, TransformerException {
		ObjectNode iDocDef = interceptWithXslt(typeDefinition);
		iDocDef = interceptWithCode(iDocDef);
		return iDocDef;
	}

	public ObjectNode interceptWithXslt(ObjectNode typeDefinition) throws JsonProcessingException, TransformerException {
		// This renames the key on the caller's node itself, not on a copy.
		renameLangElement(typeDefinition);

		String transformedXml = mapper.writerWithDefaultPrettyPrinter().withRootName(XML_DEFINITION_ROOT_NAME).writeValueAsString(typeDefinition);
		for (DefinitionInterceptorXmlTransformer xmlTransformer : xmlTransformers) {
			transformedXml = xmlTransformer.apply(typeDefinition, transformedXml);
		}
		// The result must be an object node, since the root element is read back as the
		// definition's fields.
		ObjectNode transformedTypeDefinition = (ObjectNode) mapper.readTree(transformedXml);

		// Restores "@lang" only on the root, matching the rename made before writing.
		revertRenameLangElement(transformedTypeDefinition);
		rebuildContentsStructures(transformedTypeDefinition);
		return transformedTypeDefinition;
	}

	public ObjectNode interceptWithCode(ObjectNode typeDefinition) throws JsonProcessingException, TransformerException {
		return codeTransformer.apply(typeDefinition);
	}

	private void rebuildContentsStructures(JsonNode defNode) {
		rebuildFieldTypes((ObjectNode) defNode);
		if (!defNode.hasNonNull("contents"))
			return;

		JsonNode contents = defNode.get("contents");
		ObjectMapper om = new ObjectMapper();
		// A single child comes back from XML as an object, so it is wrapped into a one-element
		// array.
		if (!contents.isArray()) {
			ArrayNode contentsArray = om.createArrayNode();
			contentsArray.add(contents);
			((ObjectNode) defNode).set("contents", contentsArray);
		}
		ArrayNode contentsArray = (ArrayNode) defNode.get("contents");
		// An empty contents element reads back as [""]. It becomes [] so the recursion never
		// descends into a text node.
		if (StringUtils.isEmpty(contentsArray.toString()) || "[\"\"]".equals(contentsArray.toString())) {
			((ObjectNode) defNode).set("contents", om.createArrayNode());
		} else {
			for (JsonNode childNode : contentsArray) {
				rebuildContentsStructures(childNode);
			}
		}

	}

	private void rebuildFieldTypes(ObjectNode fieldDefNode) {
		ObjectMapper om = new ObjectMapper();
		// Each filter is collected into a list before the loop changes fields, so the stream never
		// reads a node while it is being modified.
		for (String fieldName : Arrays.stream(FIELD_NAMES_ARRAYS).filter(fn -> fieldDefNode.hasNonNull(fn) && !fieldDefNode.get(fn).isArray()).collect(Collectors.toList())) {
			ArrayNode fieldArray = om.createArrayNode();
			fieldArray.add(fieldDefNode.get(fieldName));
			fieldDefNode.set(fieldName, fieldArray);
		}
		for (String fieldName : Arrays.stream(FIELD_NAMES_BOOLEANS).filter(fn -> fieldDefNode.hasNonNull(fn) && !fieldDefNode.get(fn).isBoolean()).collect(Collectors.toList())) {
			// Boolean.parseBoolean gives true only for "true" in any letter case; any other text
			// becomes false.
			fieldDefNode.set(fieldName, fieldDefNode.booleanNode(Boolean.parseBoolean(fieldDefNode.get(fieldName).asText())));
		}
		for (String fieldName : Arrays.stream(FIELD_NAMES_INTEGERS).filter(fn -> fieldDefNode.hasNonNull(fn) && !fieldDefNode.get(fn).isBoolean()).collect(Collectors.toList())) {
			// Integer.parseInt throws NumberFormatException on text such as "1.0" or "abc".
			fieldDefNode.set(fieldName, fieldDefNode.numberNode(Integer.parseInt(fieldDefNode.get(fieldName).asText())));
		}
		for (String fieldName : Arrays.stream(FIELD_NAMES_DOUBLES).filter(fn -> fieldDefNode.hasNonNull(fn) && !fieldDefNode.get(fn).isBoolean()).collect(Collectors.toList())) {
			fieldDefNode.set(fieldName, fieldDefNode.numberNode(Double.parseDouble(fieldDefNode.get(fieldName).asText())));
		}
	}

	private void renameLangElement(JsonNode typeDefinition) {
		renameElement(typeDefinition, XML_LANG_ELEM, XML_LANG_ELEM_SAFE);
	}

	private void revertRenameLangElement(JsonNode typeDefinition) {
		renameElement(typeDefinition, XML_LANG_ELEM_SAFE, XML_LANG_ELEM);
	}

	/**
	 * Only a key directly on the given node is renamed, not keys in nested nodes. The moved key
	 * goes to the end of the field order because it is removed and then set.
	 */
	private void renameElement(JsonNode typeDefinition, String searchName, String replaceName) {
		if (typeDefinition.has(searchName) && typeDefinition instanceof ObjectNode) {
			JsonNode langNode = typeDefinition.get(searchName);
			((ObjectNode) typeDefinition).remove(searchName);
			((ObjectNode) typeDefinition).set(replaceName, langNode);
		}
	}
}
