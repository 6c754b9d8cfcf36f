/*
 * Builds the text of an XML Schema describing the import format for one type definition: a root
 * element "ief" holding a "meta" element and a "document" element whose content mirrors the
 * definition's contents. toSchema sets up the schema through SchemaGeneratorUtil and then hands
 * the definition to getBlockSequence, which together with getElement recurses through nested
 * blocks. Each block becomes a sequence that starts with an optional uuid element followed by one
 * element per contents entry. getElement gives simple item types a named type from
 * ImportSchemaTypes, blocks an anonymous complex type, bounded numerics a restricted type,
 * picklists one of four picklist types, and adds documentation from the field description map and
 * from qualifier or reference-type lists.
 */
package eu.gartario.esub.iuclid.definition.io;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import eu.gartario.esub.iuclid.client.entities.IuclidItemType;
import eu.gartario.esub.iuclid.definition.schema.SchemaGeneratorUtil;
import eu.gartario.esub.iuclid.definition.util.DefinitionJsonUtil;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaAnnotated;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaEnumerationFacet;
import org.apache.ws.commons.schema.XmlSchemaInclude;
import org.apache.ws.commons.schema.XmlSchemaMaxInclusiveFacet;
import org.apache.ws.commons.schema.XmlSchemaMinInclusiveFacet;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.XmlSchemaSerializer.XmlSchemaSerializerException;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeRestriction;
import org.apache.ws.commons.schema.constants.Constants;
import org.w3c.dom.Document;

public class ImportSchemaGenerator {
    public static final String ROOT_NAME = "ief";

    private final String definitionVersion; // Iuclid version definition was exported from
    private final String schemaVersion; // Version of the template this type is in
    private final JsonNode typeDefinition;
    private final String typeId;
    private final Map<String, String> fieldDescriptions;

    public ImportSchemaGenerator(String definitionVersion, String schemaVersion, JsonNode typeDefinition, Map<String, String> fieldDescriptions) {
        this.definitionVersion = definitionVersion;
        this.schemaVersion = schemaVersion;
        this.typeDefinition = typeDefinition;
        this.typeId = typeDefinition.get("identifier").asText();
        // A null description map becomes an empty one, so getElement can call containsKey without
        // a null check.
        this.fieldDescriptions = fieldDescriptions == null ? new HashMap<>() : fieldDescriptions;
    }

    public String toSchema() throws XmlSchemaSerializerException {
        XmlSchema schema = SchemaGeneratorUtil.getNamespaceSchema();
        Document schemaDoc = schema.getSchemaDocument();
        SchemaGeneratorUtil.addDocumentation(schemaDoc, schema, "This IEF type " + typeId + " XSD for template version " + schemaVersion
                + " was generated with IUCLID version " + definitionVersion);

        XmlSchemaComplexType importType = new XmlSchemaComplexType(schema, false);
        XmlSchemaSequence importSeq = new XmlSchemaSequence();
        importType.setParticle(importSeq);
        // The true flag makes this a top-level element; the nested elements below are created with
        // false and live only inside their parent's sequence.
        XmlSchemaElement rootElem = new XmlSchemaElement(schema, true);
        rootElem.setName(ROOT_NAME);
        rootElem.setSchemaType(importType);

        XmlSchemaInclude typesInclude = new XmlSchemaInclude(schema);
        // A relative schema location, which XML Schema processors resolve against the location of
        // this generated XSD.
        typesInclude.setSchemaLocation("iip.types.xsd");

        XmlSchemaElement metaElem = new XmlSchemaElement(schema, false);
        metaElem.setName("meta");
        ImportSchemaTypes.ImportMeta.setSchemaTypeName(metaElem);
        importSeq.getItems().add(metaElem);

        XmlSchemaElement docElem = new XmlSchemaElement(schema, false);
        docElem.setName("document");
        SchemaGeneratorUtil.addDocumentation(schemaDoc, docElem, typeId);
        importSeq.getItems().add(docElem);
        XmlSchemaComplexType docType = new XmlSchemaComplexType(schema, false);
        docElem.setSchemaType(docType);

        // A null parent path makes top-level field paths just the field name, so a field "name"
        // looks up its description under typeId + ".name".
        docType.setParticle(getBlockSequence(schema, schemaDoc, null, typeDefinition));

        StringWriter writer = new StringWriter();
        schema.write(writer);

        return writer.toString();
    }

    /**
     * Returns a sequence for one block node; the same method serves the root type definition and
     * every nested Block entry via getElement.
     */
    private XmlSchemaSequence getBlockSequence(XmlSchema schema, Document schemaDoc, String parentPath, JsonNode block) throws XmlSchemaSerializerException {
        XmlSchemaSequence blockSeq = new XmlSchemaSequence();
        // optional uuid element at the start of every block
        XmlSchemaElement uuidElem = new XmlSchemaElement(schema, false);
        uuidElem.setMinOccurs(0);
        uuidElem.setName("uuid");
        ImportSchemaTypes.UUIDField.setSchemaTypeName(uuidElem);
        blockSeq.getItems().add(uuidElem);

        // A block with no or null contents still gets a sequence holding only the optional uuid
        // element.
        if (!block.hasNonNull("contents")) return blockSeq;

        ArrayNode blockContents = (ArrayNode) block.get("contents");
        for (JsonNode blockContent : blockContents) {
            blockSeq.getItems().add(getElement(schema, schemaDoc, parentPath, blockContent));
        }

        return blockSeq;
    }

    private XmlSchemaElement getElement(XmlSchema schema, Document schemaDoc, String parentPath, JsonNode elem) throws XmlSchemaSerializerException {
        String elemType = elem.get("type").asText();
        String elemName = elem.get("name").asText();
        // Paths are dot-joined: parent "a.b" and name "c" give "a.b.c", and with typeId "T" the
        // description key is "T.a.b.c".
        String elemPath = (StringUtils.isEmpty(parentPath) ? "" : parentPath + ".") + elemName;
        String fieldDescPath = typeId + "." + elemPath;

        // Picklist and Block are absent from this list; they get their types from the branches
        // further down.
        IuclidItemType[] simpleTypes = new IuclidItemType[] {IuclidItemType.Boolean, IuclidItemType.Date, IuclidItemType.Numeric, IuclidItemType.Text,
                IuclidItemType.InventoryReference, IuclidItemType.DefinitionReference, IuclidItemType.BlockReference, IuclidItemType.Quantity,
                IuclidItemType.Range, IuclidItemType.Attachment, IuclidItemType.DataProtection, IuclidItemType.DocumentReference};

        XmlSchemaElement schemaElem = new XmlSchemaElement(schema, false);

        schemaElem.setMinOccurs(0);
        schemaElem.setName(elemName);
        // Multiple entries get Long.MAX_VALUE, which the XmlSchema library writes as maxOccurs
        // "unbounded"; single entries allow at most one occurrence.
        schemaElem.setMaxOccurs(DefinitionJsonUtil.isMultiple(elem) ? Long.MAX_VALUE : 1);
        schemaElem.setNillable(true);
        if (fieldDescriptions.containsKey(fieldDescPath)) {
            SchemaGeneratorUtil.addDocumentation(schemaDoc, schemaElem, fieldDescriptions.get(fieldDescPath));
        }

        // The whole element node, not only its type string, is passed to isForDefinition, so the
        // first ImportSchemaTypes constant accepting it is used; if none does, the
        // IllegalArgumentException aborts the entire schema generation.
        Optional<IuclidItemType> itemType = Arrays.stream(simpleTypes).filter(st -> st.is(elemType)).findFirst();
        if (itemType.isPresent()) {
            Optional<ImportSchemaTypes> importType = Arrays.stream(ImportSchemaTypes.values()).filter(ist -> ist.isForDefinition(elem)).findFirst();
            importType.orElseThrow(() -> new IllegalArgumentException("Could not find import schema type for iuclid definition type: " + elemType));
            importType.get().setSchemaTypeName(schemaElem);
        }

        if (IuclidItemType.Block.is(elemType)) {
            XmlSchemaComplexType blockType = new XmlSchemaComplexType(schema, false);
            // The element's own path is passed down so nested fields build their description keys
            // from their full path.
            blockType.setParticle(getBlockSequence(schema, schemaDoc, elemPath, elem));
            schemaElem.setType(blockType);
        } else if (IuclidItemType.Numeric.is(elemType)) {
            boolean hasMin = elem.hasNonNull("min"), hasMax = elem.hasNonNull("max");
            if (hasMin || hasMax) {
                XmlSchemaSimpleType simpleType = new XmlSchemaSimpleType(schema, false);
                XmlSchemaSimpleTypeRestriction restriction = new XmlSchemaSimpleTypeRestriction();
                if (hasMin) restriction.getFacets().add(new XmlSchemaMinInclusiveFacet(elem.get("min").asText(), false));
                if (hasMax) restriction.getFacets().add(new XmlSchemaMaxInclusiveFacet(elem.get("max").asText(), false));
                restriction.setBaseTypeName(ImportSchemaTypes.NumericField.getTypeName());
                simpleType.setContent(restriction);
                // Numeric already received a named type above; it is cleared so the element
                // carries the anonymous restricted type instead, based on the numeric field type.
                // Example: min 0 and max 100 yield minInclusive "0" and maxInclusive "100", and a
                // bound that is absent simply adds no facet.
                schemaElem.setSchemaTypeName(null);
                schemaElem.setSchemaType(simpleType);
            }
        } else if (IuclidItemType.Picklist.is(elemType)) {
            buildPicklistElement(schema, schemaElem, elem);
        } else if (IuclidItemType.Range.is(elemType)) {
            // A range keeps the named type from the mapping above; only documentation listing its
            // qualifier lists is added here, and a missing or empty list adds nothing.
            addArrayDocumentation(schemaDoc, schemaElem, elem.get("boundQualifiers"), "Bound qualifiers: ");
            addArrayDocumentation(schemaDoc, schemaElem, elem.get("lowerBoundQualifiers"), "Lower bound qualifiers: ");
            addArrayDocumentation(schemaDoc, schemaElem, elem.get("upperBoundQualifiers"), "Upper bound qualifiers: ");
        } else if (IuclidItemType.DocumentReference.is(elemType)) {
            addArrayDocumentation(schemaDoc, schemaElem, elem.get("referenceTypes"), "Reference types: ");
        }

        return schemaElem;
    }

    /**
     * The matching type must agree on both whether it has a maximum length and on the length
     * itself: a picklist without remarks uses -1 and matches the type without a length, while one
     * with remarks must carry a remarksMaxLength equal to exactly one type's length, or an
     * IllegalArgumentException is thrown.
     */
    private void buildPicklistElement(XmlSchema schema, XmlSchemaElement baseElem, JsonNode picklist) {
        ImportSchemaTypes[] picklistTypes = new ImportSchemaTypes[] {ImportSchemaTypes.PicklistField, ImportSchemaTypes.PicklistRemarksSmallField,
                ImportSchemaTypes.PicklistRemarksMediumField, ImportSchemaTypes.PicklistRemarksLargeField};
        boolean hasRemarks = picklist.hasNonNull("remarks") && picklist.get("remarks").asBoolean();
        int maxLength = hasRemarks ? picklist.get("remarksMaxLength").asInt() : -1;
        Optional<ImportSchemaTypes> schemaType = Arrays.stream(picklistTypes)
                .filter(plt -> hasRemarks == plt.hasMaxLength() && maxLength == plt.getMaxLength())
                .findFirst();
        schemaType.orElseThrow(() -> new IllegalArgumentException("Could not find a fitting schema type for picklist: " + picklist.get("name").asText()));
        schemaType.get().setSchemaTypeName(baseElem);
    }

    /**
     * Builds an anonymous complex type of required elements: lowerQualifier and lowerValue, then
     * upperQualifier and upperValue unless the range is half-bounded, and finally unit.
     */
    private void buildRangeElement(XmlSchema schema, XmlSchemaElement baseElem, JsonNode elem) {
        XmlSchemaComplexType rangeType = new XmlSchemaComplexType(schema, false);
        XmlSchemaSequence rangeSeq = new XmlSchemaSequence();

        boolean isHalfRange = elem.hasNonNull("halfBounded") && elem.get("halfBounded").asBoolean();
        // A half-bounded range takes its single qualifier list from boundQualifiers; a full range
        // uses lowerBoundQualifiers and upperBoundQualifiers.
        ArrayNode lowerQualifier = (ArrayNode) (isHalfRange ? elem.get("boundQualifiers") : elem.get("lowerBoundQualifiers"));
        XmlSchemaElement lQualifierElem = new XmlSchemaElement(schema, false);
        lQualifierElem.setMinOccurs(1);
        lQualifierElem.setName("lowerQualifier");
        XmlSchemaSimpleType lqSimpleType = new XmlSchemaSimpleType(schema, false);
        XmlSchemaSimpleTypeRestriction lqRestriction = new XmlSchemaSimpleTypeRestriction();
        // Each qualifier string becomes one enumeration facet on an xs:string restriction, so only
        // listed qualifiers validate.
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
        lValueElem.setSchemaTypeName(Constants.XSD_DOUBLE);
        rangeSeq.getItems().add(lValueElem);

        if (!isHalfRange) {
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
        // The unit element is typed by the picklist rules applied to the range node itself, so the
        // range's remarks settings select the unit type.
        buildPicklistElement(schema, unitElem, elem);
        rangeSeq.getItems().add(unitElem);

        rangeType.setParticle(rangeSeq);
        baseElem.setSchemaType(rangeType);
    }

    /**
     * Adds one documentation line listing the array's entries; a null or empty array adds nothing.
     * Example: ["A", "B"] with prefix "Reference types: " gives "Reference types: A, B".
     */
    private void addArrayDocumentation(Document schemaDoc, XmlSchemaAnnotated elem, JsonNode arrayNode, String docPrefix)
            throws XmlSchemaSerializerException {
        if (arrayNode == null) {
            return;
        }
        List<String> arrayStr = new ArrayList<>();
        for (JsonNode refType : arrayNode) {
            arrayStr.add(refType.asText());
        }
        if (arrayStr.isEmpty()) {
            return;
        }
        SchemaGeneratorUtil.addDocumentation(schemaDoc, elem, docPrefix + String.join(", ", arrayStr));
    }
}
