/*
 * Turns a JSON type definition into XML Schema text whose single top-level element is named
 * "document". toSchema creates the namespace schema, documents the root with the definition's
 * identifier, and passes the definition to getBlockSequence. getBlockSequence emits an optional
 * uuid element and then one element per "contents" entry via getElement. getElement picks the XSD
 * shape from each entry's "type": blocks recurse back into getBlockSequence, scalar types map to
 * built-in XSD types with optional facets, and quantities, ranges and picklists get nested complex
 * types from the build helpers. Every element is created against the same XmlSchema instance,
 * which is serialized only once everything is attached.
 */
package eu.gartario.esub.iuclid.definition.schema;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import eu.gartario.esub.iuclid.client.entities.IuclidItemType;
import eu.gartario.esub.iuclid.definition.util.DefinitionJsonUtil;

import java.io.StringWriter;

import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaEnumerationFacet;
import org.apache.ws.commons.schema.XmlSchemaMaxInclusiveFacet;
import org.apache.ws.commons.schema.XmlSchemaMaxLengthFacet;
import org.apache.ws.commons.schema.XmlSchemaMinInclusiveFacet;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.XmlSchemaSerializer;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeRestriction;
import org.apache.ws.commons.schema.constants.Constants;
import org.w3c.dom.Document;

/**
 * Generates an XML schema from a definition.
 */
public class DefinitionSchemaGenerator {

	/**
	 * Name of the root element, the only element this class creates as top-level.
	 */
	public static final String ROOT_NAME = "document";

	/**
	 * The definition must carry an "identifier" field, since its text value becomes the root's
	 * documentation and a missing field gives a null node here.
	 */
	public String toSchema(JsonNode typeDefinition) 
	throws XmlSchemaSerializer.XmlSchemaSerializerException {
		XmlSchema schema = SchemaGeneratorUtil.getNamespaceSchema();
		Document schemaDoc = schema.getSchemaDocument();
		// The true flag makes this a global element; every nested element below passes false and
		// so stays local to its parent type.
		XmlSchemaElement docElem = new XmlSchemaElement(schema, true);		
		docElem.setName(ROOT_NAME);
		// Anonymous complex type for the root; its content is the same uuid-plus-contents sequence
		// used for nested blocks.
		XmlSchemaComplexType docType = new XmlSchemaComplexType(schema, false);		
		SchemaGeneratorUtil.addDocumentation(
				schemaDoc, docElem, typeDefinition.get("identifier").textValue());
		docElem.setSchemaType(docType);
		docType.setParticle(getBlockSequence(schema, typeDefinition));
		StringWriter writer = new StringWriter();	
		// Serialization happens last, so the output includes the elements added recursively
		// through getBlockSequence.
		schema.write(writer);
		return writer.toString();
	}
	
	/**
	 * The entry must have "type" and "name" fields. A type matching none of the branches below
	 * still yields a named element, but with no schema type set.
	 */
	private XmlSchemaElement getElement(XmlSchema schema, JsonNode elem) {
		String elemType = elem.get("type").asText();
		String elemName = elem.get("name").asText();
		XmlSchemaElement schemaElem = new XmlSchemaElement(schema, false);
		// Every generated field element is optional; only the branches below change maxOccurs or
		// the content type.
		schemaElem.setMinOccurs(0);
		
		schemaElem.setName(elemName);
		if(IuclidItemType.Block.is(elemType) 
				|| IuclidItemType.DataProtection.is(elemType)) {
			XmlSchemaComplexType blockType = new XmlSchemaComplexType(schema, false);
			blockType.setParticle(getBlockSequence(schema, elem));
			schemaElem.setType(blockType);
			
			schemaElem.setMinOccurs(0L);
			// Repeatable blocks use Long.MAX_VALUE as an effectively unbounded maxOccurs;
			// otherwise at most one occurrence.
			schemaElem.setMaxOccurs(
					DefinitionJsonUtil.isMultiple(elem) ? Long.MAX_VALUE : 1L);
		} else if (IuclidItemType.Date.is(elemType)) {
			schemaElem.setSchemaTypeName(Constants.XSD_DATE);
		} else if (IuclidItemType.Boolean.is(elemType)) {
			schemaElem.setSchemaTypeName(Constants.XSD_BOOLEAN);
		} else if (IuclidItemType.Numeric.is(elemType)) {
			// This is only true if there is an explicit numericType double, 
			// else the type will be int
			boolean isDoubleType = 
					elem.get("numericType") != null && 
					"DOUBLE".equals(elem.get("numericType").asText());
			// Example: numericType "DOUBLE" gives xs:double, while a missing numericType or any
			// other value gives xs:int.
			QName baseTypeName = isDoubleType ? Constants.XSD_DOUBLE : Constants.XSD_INT;			
			boolean hasMin = elem.get("min") != null;
			boolean hasMax = elem.get("max") != null;
			// Example: min 0 and max 100 produce an anonymous simple type restricting the base
			// type with minInclusive 0 and maxInclusive 100; the bounds are copied as text, not
			// parsed.
			if(hasMin || hasMax) {
				XmlSchemaSimpleType simpleType = new XmlSchemaSimpleType(schema, false);
				XmlSchemaSimpleTypeRestriction restriction = new XmlSchemaSimpleTypeRestriction();
				if(hasMin) restriction.getFacets().add(
					new XmlSchemaMinInclusiveFacet(elem.get("min").asText(), false));
				if(hasMax) restriction.getFacets().add(
					new XmlSchemaMaxInclusiveFacet(elem.get("max").asText(), false));
				restriction.setBaseTypeName(baseTypeName);
				simpleType.setContent(restriction);
				schemaElem.setSchemaType(simpleType);
			} else {
				schemaElem.setSchemaTypeName(baseTypeName);
			}
		} else if (IuclidItemType.Text.is(elemType)) {
			
			// Example: maxLength 255 produces an anonymous restriction of xs:string with a
			// maxLength facet of 255; without it the field is plain xs:string.
			boolean hasMaxLength = elem.get("maxLength") != null;
			if (hasMaxLength) {
				XmlSchemaSimpleType simpleType = new XmlSchemaSimpleType(schema, false);
				XmlSchemaSimpleTypeRestriction restriction = new XmlSchemaSimpleTypeRestriction();
				restriction.getFacets().add(new XmlSchemaMaxLengthFacet(elem.get("maxLength").asText(), false));
				restriction.setBaseTypeName(Constants.XSD_STRING);
				simpleType.setContent(restriction);
				schemaElem.setSchemaType(simpleType);			
			} else {
				schemaElem.setSchemaTypeName(Constants.XSD_STRING);
			}
						
		} else if (IuclidItemType.Quantity.is(elemType)) {
			buildQuantityElement(schema, schemaElem, elem);
		} else if (IuclidItemType.Range.is(elemType)) {
			buildRangeElement(schema, schemaElem, elem);
		} else if (IuclidItemType.Picklist.is(elemType)) {
			buildPicklistElement(schema, schemaElem, elem);
		
		} else if (IuclidItemType.BlockReference.is(elemType)) {
			// Block references stay single-valued because no maxOccurs is set, unlike the
			// document, attachment and definition references below.
			schemaElem.setSchemaTypeName(Constants.XSD_STRING);			
		} else if (IuclidItemType.DocumentReference.is(elemType)) {
			schemaElem.setSchemaTypeName(Constants.XSD_STRING);
			schemaElem.setMaxOccurs(DefinitionJsonUtil.isMultiple(elem) ? Long.MAX_VALUE : 1L);
		} else if (IuclidItemType.Attachment.is(elemType)) {
			schemaElem.setSchemaTypeName(Constants.XSD_STRING);			
			schemaElem.setMaxOccurs(DefinitionJsonUtil.isMultiple(elem) ? Long.MAX_VALUE : 1L);
		} else if (IuclidItemType.InventoryReference.is(elemType)) {
			schemaElem.setSchemaTypeName(Constants.XSD_STRING);			
			// Inventory references are always repeatable, regardless of any multiple flag on the
			// entry.
			schemaElem.setMaxOccurs(Long.MAX_VALUE);
		} else if (IuclidItemType.DefinitionReference.is(elemType)) {
			schemaElem.setSchemaTypeName(Constants.XSD_STRING);
			schemaElem.setMaxOccurs(DefinitionJsonUtil.isMultiple(elem) ? Long.MAX_VALUE : 1L);
		}
		return schemaElem;
	}
	
	/**
	 * Shared by the root and by nested blocks, so every block level starts with an optional uuid
	 * element followed by its contents in definition order.
	 */
	private XmlSchemaSequence getBlockSequence(XmlSchema schema, JsonNode block) {
		XmlSchemaSequence blockSeq = new XmlSchemaSequence();
		XmlSchemaElement uuidElem = new XmlSchemaElement(schema,false);
		uuidElem.setMinOccurs(0);
		uuidElem.setName("uuid");
		uuidElem.setSchemaTypeName(Constants.XSD_STRING);
		blockSeq.getItems().add(uuidElem);
		// A block whose "contents" is missing or null gets a sequence holding only the uuid
		// element.
		if (!block.hasNonNull("contents")) return blockSeq;
		// The cast requires "contents" to be a JSON array when present.
		ArrayNode blockContents = (ArrayNode) block.get("contents");
		for (JsonNode blockContent : blockContents) {
			blockSeq.getItems().add(getElement(schema, blockContent));
		}
		return blockSeq;
	}


	/**
	 * Sets maxOccurs on the given element from the node's multiple flag, then replaces its type
	 * with a code, decode, other and remarks sequence in which only code is required.
	 */
	private void buildPicklistElement(XmlSchema schema, XmlSchemaElement baseElem, JsonNode picklist) {

		baseElem.setMaxOccurs(DefinitionJsonUtil.isMultiple(picklist) ? Long.MAX_VALUE : 1L);
		XmlSchemaComplexType plType = new XmlSchemaComplexType(schema, false);
		XmlSchemaSequence plSeq = new XmlSchemaSequence();
		XmlSchemaElement codeElem = new XmlSchemaElement(schema, false);
		codeElem.setMinOccurs(1);
		codeElem.setName("code");
		codeElem.setSchemaTypeName(Constants.XSD_STRING);
		plSeq.getItems().add(codeElem);
		XmlSchemaElement decodeElem = new XmlSchemaElement(schema, false);
		decodeElem.setMinOccurs(0);
		decodeElem.setName("decode");
		decodeElem.setSchemaTypeName(Constants.XSD_STRING);
		plSeq.getItems().add(decodeElem);
		XmlSchemaElement otherElem = new XmlSchemaElement(schema, false);
		otherElem.setMinOccurs(0);
		otherElem.setName("other");
		otherElem.setSchemaTypeName(Constants.XSD_STRING);
		plSeq.getItems().add(otherElem);
		XmlSchemaElement remarksElem = new XmlSchemaElement(schema, false);
		remarksElem.setMinOccurs(0);
		remarksElem.setName("remarks");
		remarksElem.setSchemaTypeName(Constants.XSD_STRING);
		plSeq.getItems().add(remarksElem);
		plType.setParticle(plSeq);
		baseElem.setSchemaType(plType);
	}

	/**
	 * The value is typed as xs:string, not numeric, and both value and unit are required.
	 */
	private void buildQuantityElement(XmlSchema schema, XmlSchemaElement baseElem, JsonNode elem) {
		XmlSchemaComplexType quantityType = new XmlSchemaComplexType(schema, false);
		XmlSchemaSequence quantitySeq = new XmlSchemaSequence();
		XmlSchemaElement valueElem = new XmlSchemaElement(schema, false);
		valueElem.setMinOccurs(1L);
		valueElem.setName("value");
		valueElem.setSchemaTypeName(Constants.XSD_STRING);
		quantitySeq.getItems().add(valueElem);
		XmlSchemaElement unitElem = new XmlSchemaElement(schema, false);
		unitElem.setMinOccurs(1);
		unitElem.setName("unit");
		// The quantity's own node is passed, so the unit's maxOccurs follows the quantity's
		// multiple flag.
		buildPicklistElement(schema, unitElem, elem);
		// Value and units are mandatory - contrary to pick lists which are usually not mandatory
		quantitySeq.getItems().add(unitElem);
		quantityType.setParticle(quantitySeq);
		baseElem.setSchemaType(quantityType);
	}

	/**
	 * Builds lowerQualifier and lowerValue, then upperQualifier and upperValue unless the range is
	 * half-bounded, and ends with a picklist-shaped unit; every part is required.
	 */
	private void buildRangeElement(XmlSchema schema, XmlSchemaElement baseElem, JsonNode elem) {
		XmlSchemaComplexType rangeType = new XmlSchemaComplexType(schema, false);
		XmlSchemaSequence rangeSeq = new XmlSchemaSequence();
		// Depending on the type of the range, we have "lowerBoundQualifiers"
		// or "boundQualifiers" if the range is half bounded
		boolean isHalfRange = elem.hasNonNull("halfBounded") && elem.get("halfBounded").asBoolean();
		// Half ranges read "boundQualifiers", full ranges "lowerBoundQualifiers"; the chosen array
		// must exist, because the loop below iterates it.
		ArrayNode lowerQualifier = (ArrayNode) (isHalfRange ? elem.get("boundQualifiers") : elem.get("lowerBoundQualifiers"));
		XmlSchemaElement lQualifierElem = new XmlSchemaElement(schema, false);
		lQualifierElem.setMinOccurs(1);
		lQualifierElem.setName("lowerQualifier");
		XmlSchemaSimpleType lqSimpleType = new XmlSchemaSimpleType(schema, false);
		XmlSchemaSimpleTypeRestriction lqRestriction = new XmlSchemaSimpleTypeRestriction();
		// Each qualifier becomes an enumeration facet, so a two-entry array allows exactly those
		// two strings; an empty array adds no facets.
		for (JsonNode lqNode : lowerQualifier) {
			lqRestriction.getFacets().add(new XmlSchemaEnumerationFacet(lqNode.asText(), false));
		}
		lqRestriction.setBaseTypeName(Constants.XSD_STRING);
		lqSimpleType.setContent(lqRestriction);
		lQualifierElem.setSchemaType(lqSimpleType);
		rangeSeq.getItems().add(lQualifierElem);
		XmlSchemaElement lValueElem = new XmlSchemaElement(schema, false);
		lValueElem.setMinOccurs(1);
		lValueElem.setName("lowerValue");
		// Range bounds are xs:double, whereas a quantity's value is a string.
		lValueElem.setSchemaTypeName(Constants.XSD_DOUBLE);
		rangeSeq.getItems().add(lValueElem);
		// Upper part of range if needed
		if (!isHalfRange) {
			// Full ranges must also define "upperBoundQualifiers", enumerated the same way as the
			// lower ones.
			ArrayNode upperQualifier = (ArrayNode) elem.get("upperBoundQualifiers");
			XmlSchemaElement uQualifierElem = new XmlSchemaElement(schema, false);
			uQualifierElem.setMinOccurs(1);
			uQualifierElem.setName("upperQualifier");
			XmlSchemaSimpleType uqSimpleType = new XmlSchemaSimpleType(schema, false);
			XmlSchemaSimpleTypeRestriction uqRestriction = new XmlSchemaSimpleTypeRestriction();
			for (JsonNode uqNode : upperQualifier) {
				uqRestriction.getFacets().add(new XmlSchemaEnumerationFacet(uqNode.asText(), false));
			}
			uqRestriction.setBaseTypeName(Constants.XSD_STRING);
			uqSimpleType.setContent(uqRestriction);
			uQualifierElem.setSchemaType(uqSimpleType);
			rangeSeq.getItems().add(uQualifierElem);
			XmlSchemaElement uValueElem = new XmlSchemaElement(schema, false);
			uValueElem.setMinOccurs(1);
			uValueElem.setName("upperValue");
			uValueElem.setSchemaTypeName(Constants.XSD_DOUBLE);
			rangeSeq.getItems().add(uValueElem);
		}
		XmlSchemaElement unitElem = new XmlSchemaElement(schema, false);
		unitElem.setMinOccurs(1);
		unitElem.setName("unit");
		// As with quantities, the unit's maxOccurs comes from the range node's multiple flag.
		buildPicklistElement(schema, unitElem, elem);
		// Value and units are mandatory - contrary to pick lists
		// which are usually not mandatory
		rangeSeq.getItems().add(unitElem);
		rangeType.setParticle(rangeSeq);
		baseElem.setSchemaType(rangeType);
	}
	
	
}
