/*
 * Builds the XSD text that declares the shared import data types, one named type per
 * ImportSchemaTypes constant, on top of the namespace schema that SchemaGeneratorUtil supplies.
 * getTypesSchema walks the constants and asks buildType for each one. buildType turns constants
 * that carry a base type name into plain simple restrictions and sends the rest, by constant, to
 * private builders that assemble complex types from sequence or all groups of child elements. Each
 * built type is then named after its constant and given its documentation, the schema gets a
 * version note, and the whole schema is serialized to a string. The two version strings are fixed
 * at construction and are the only state shared across the builders.
 */
package eu.gartario.esub.iuclid.definition.io;

import eu.gartario.esub.iuclid.definition.schema.SchemaGeneratorUtil;
import eu.gartario.esub.iuclid.io.ImportActionTypes;

import java.io.StringWriter;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaAll;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaEnumerationFacet;
import org.apache.ws.commons.schema.XmlSchemaMaxLengthFacet;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.XmlSchemaSerializer.XmlSchemaSerializerException;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeRestriction;
import org.apache.ws.commons.schema.XmlSchemaType;
import org.apache.ws.commons.schema.constants.Constants;
import org.w3c.dom.Document;

public class ImportSchemaTypesGenerator {
  public static final String TYPES_SCHEMA = "iip.types.xsd";
  /**
   * definitionVersion is used only in the schema-level note, while schemaVersion also becomes the
   * single allowed value of templateVersion in the ImportMeta type.
   */
  private final String definitionVersion,
          schemaVersion;

  public ImportSchemaTypesGenerator(String definitionVersion, String schemaVersion) {
    this.definitionVersion = definitionVersion;
    this.schemaVersion = schemaVersion;
  }

  /**
   * Each call builds every type, names and documents it, then serializes. Naming must happen
   * before schema.write, because the builders create top-level types without a name. Any
   * XmlSchemaSerializerException from a builder or from writing reaches the caller, and no partial
   * string is returned.
   */
  public String getTypesSchema() throws XmlSchemaSerializerException {
    XmlSchema schema = SchemaGeneratorUtil.getNamespaceSchema();
    Document schemaDoc = schema.getSchemaDocument();
    for (ImportSchemaTypes importSchemaType : ImportSchemaTypes.values()) {
      // Builders receive schemaDoc so that their documentation annotations are DOM nodes of the
      // same document the schema is written from.
      XmlSchemaType schemaType = buildType(schema, schemaDoc, importSchemaType);
      // A null result would leave that constant without a named type or documentation and would
      // not stop the loop.
      if (schemaType != null) {
        // The XSD type name is exactly the enum constant name, so renaming a constant renames the
        // type that import files and other schemas refer to.
        schemaType.setName(importSchemaType.name());
        if (importSchemaType.hasDocumentation()) {
          SchemaGeneratorUtil.addDocumentation(schemaDoc, schemaType, importSchemaType.getDocumentation());
        }
      }
    }

    // This annotation sits on the schema root and is added after all types, so it reflects the
    // versions this generator was constructed with.
    SchemaGeneratorUtil.addDocumentation(schemaDoc, schema, "This IEF types XSD for template version " + schemaVersion + " was generated with IUCLID version " + definitionVersion);
    StringWriter writer = new StringWriter();
    // Serializing into a StringWriter keeps the result in memory as characters, so no byte
    // encoding is chosen here.
    schema.write(writer);
    return writer.toString();
  }

  /**
   * The base-type check runs before the switch. A constant that has a base type name always
   * becomes a simple restriction, even if it also has a case below. Constants that have neither a
   * base type name nor a case end in IllegalArgumentException, which aborts the whole
   * getTypesSchema call.
   */
  private XmlSchemaType buildType(XmlSchema schema, Document schemaDoc, ImportSchemaTypes type) throws XmlSchemaSerializerException {
    if (type.hasBaseTypeName()) {
      return buildSimpleRestrictionType(schema, type);
    }

    // Constants that share a case share one builder and come out structurally identical, differing
    // only in the name and documentation set by getTypesSchema. For example, RangeHalfField and
    // RangeFullField both become a plain string type.
    switch (type) {
      case ImportMeta:
        return buildImportMeta(schema, schemaDoc);
      case PicklistField:
      case PicklistRemarksSmallField:
      case PicklistRemarksMediumField:
      case PicklistRemarksLargeField:
        return buildPicklistType(schema, schemaDoc, type);
      case QuantityField:
        return buildQuantityType(schema, type);
      case RangeHalfField:
      case RangeFullField:
        return buildRangeWithoutUnitType(schema, type);
      case RangeHalfUnitField:
      case RangeFullUnitField:
        return buildRangeUnitType(schema, type);
      case DocumentReferenceField:
        return buildDocumentReferenceType(schema, schemaDoc, type);
      case AttachmentField:
        return buildAttachmentType(schema, schemaDoc, type);
      case DataProtectionBlock:
        return buildDataProtectionType(schema, type);
      default:
        throw new IllegalArgumentException("Schema type is unknown and cannot be handled: " + type.name());
    }
  }

  /**
   * The sequence fixes the element order in instance documents: type, name, version,
   * templateVersion, iuclidVersion, originId, iuclidId, parent, action, custom. Reordering the
   * items below changes which import files validate.
   */
  private XmlSchemaType buildImportMeta(XmlSchema schema, Document schemaDoc) throws XmlSchemaSerializerException {
    // The true flag makes this a top-level type of schema, so it is serialized with the schema
    // once getTypesSchema has named it.
    XmlSchemaComplexType metaType = new XmlSchemaComplexType(schema, true);

    XmlSchemaSequence metaSequence = new XmlSchemaSequence();

    XmlSchemaElement typeElem = new XmlSchemaElement(schema, false);
    typeElem.setName("type");
    typeElem.setSchemaTypeName(Constants.XSD_STRING);
    typeElem.setMinOccurs(1);
    SchemaGeneratorUtil.addDocumentation(schemaDoc, typeElem, "Mandatory: Type of document/entity to import");
    metaSequence.getItems().add(typeElem);

    XmlSchemaElement nameElem = new XmlSchemaElement(schema, false);
    nameElem.setName("name");
    nameElem.setSchemaTypeName(Constants.XSD_STRING);
    nameElem.setMinOccurs(1);
    SchemaGeneratorUtil.addDocumentation(schemaDoc, nameElem, "Mandatory: Name of document/entity to import");
    metaSequence.getItems().add(nameElem);

    XmlSchemaElement versionElem = new XmlSchemaElement(schema, false);
    versionElem.setName("version");
    versionElem.setSchemaTypeName(Constants.XSD_STRING);
    versionElem.setMinOccurs(0);
    SchemaGeneratorUtil.addDocumentation(schemaDoc, versionElem, "Optional: IIP/Software Version with which the import XML was created");
    metaSequence.getItems().add(versionElem);

    // templateVersion gets no setMinOccurs call, so it keeps the XSD default of one and is
    // required.
    XmlSchemaElement templateVersionElem = new XmlSchemaElement(schema, false);
    templateVersionElem.setName("templateVersion");
    // This anonymous local type has a single enumeration facet holding schemaVersion, so only
    // files whose templateVersion equals that exact string validate. A file written for another
    // template version is rejected by the schema.
    XmlSchemaSimpleType tplVersionType = new XmlSchemaSimpleType(schema, false);
    XmlSchemaSimpleTypeRestriction tplVersionRestriction = new XmlSchemaSimpleTypeRestriction();
    tplVersionRestriction.getFacets().add(new XmlSchemaEnumerationFacet(this.schemaVersion, false));
    tplVersionRestriction.setBaseTypeName(Constants.XSD_STRING);
    tplVersionType.setContent(tplVersionRestriction);
    templateVersionElem.setSchemaType(tplVersionType);
    SchemaGeneratorUtil.addDocumentation(schemaDoc, templateVersionElem, "Fixed: Version of the XML template format. May be used for compatibility checks");
    metaSequence.getItems().add(templateVersionElem);

    // No setMinOccurs here either, so iuclidVersion is required by the default of one, which
    // matches its Mandatory documentation.
    XmlSchemaElement iuclidVersionElem = new XmlSchemaElement(schema, false);
    iuclidVersionElem.setName("iuclidVersion");
    iuclidVersionElem.setSchemaTypeName(Constants.XSD_STRING);
    SchemaGeneratorUtil.addDocumentation(schemaDoc, iuclidVersionElem, "Mandatory: IUCLID version / definitions with which the XML template was created");
    metaSequence.getItems().add(iuclidVersionElem);

    XmlSchemaElement originElem = new XmlSchemaElement(schema, false);
    originElem.setName("originId");
    originElem.setSchemaTypeName(Constants.XSD_STRING);
    originElem.setMinOccurs(0);
    SchemaGeneratorUtil.addDocumentation(schemaDoc, originElem, "Optional: identification in the origin/inhouse system for traceability.");
    metaSequence.getItems().add(originElem);

    XmlSchemaElement iuclidIdElem = new XmlSchemaElement(schema, false);
    iuclidIdElem.setName("iuclidId");
    iuclidIdElem.setSchemaTypeName(Constants.XSD_STRING);
    iuclidIdElem.setMinOccurs(0);
    SchemaGeneratorUtil.addDocumentation(schemaDoc, iuclidIdElem, "Optional: IUCLID identification of the document/entity. Used for identifying a matching candidate");
    metaSequence.getItems().add(iuclidIdElem);

    XmlSchemaElement parentElem = new XmlSchemaElement(schema, false);
    parentElem.setName("parent");
    // The parent type is built as an anonymous local complex type, nested inside this element
    // rather than named at top level.
    parentElem.setSchemaType(buildImportMetaParent(schema, schemaDoc));
    parentElem.setMinOccurs(0);
    SchemaGeneratorUtil.addDocumentation(schemaDoc, parentElem, "Optional: Parent object identification for documents, by type, id and name");
    metaSequence.getItems().add(parentElem);

    XmlSchemaElement actionElem = new XmlSchemaElement(schema, false);
    actionElem.setName("action");
    // The allowed action values come from the ImportActionTypes constants, so changing those
    // constants changes the schema. The CREATE_REPLACE default described below is not expressed in
    // the schema and must be applied by whatever reads the file.
    XmlSchemaSimpleType actionElemType = new XmlSchemaSimpleType(schema, false);
    XmlSchemaSimpleTypeRestriction actionElemRestriction = new XmlSchemaSimpleTypeRestriction();
    XmlSchemaEnumerationFacet enumCreateReplace = new XmlSchemaEnumerationFacet(ImportActionTypes.CREATE_REPLACE, false);
    SchemaGeneratorUtil.addDocumentation(schemaDoc, enumCreateReplace, "Create a new document or fully overwrite a single matching candidate document, that is automatically or manually selected.");
    XmlSchemaEnumerationFacet enumMerge = new XmlSchemaEnumerationFacet(ImportActionTypes.MERGE, false);
    SchemaGeneratorUtil.addDocumentation(schemaDoc, enumMerge, "Partially update a single matching candidate document, automatically or manually selected. This updates or creates only the filled content blocks from the imported job.");
    actionElemRestriction.getFacets().add(enumCreateReplace);
    actionElemRestriction.getFacets().add(enumMerge);
    actionElemRestriction.setBaseTypeName(Constants.XSD_STRING);
    actionElemType.setContent(actionElemRestriction);
    actionElem.setSchemaType(actionElemType);
    actionElem.setMinOccurs(0);
    SchemaGeneratorUtil.addDocumentation(schemaDoc, actionElem, "Optional: Type of action the IIP should use for job execution; CREATE_REPLACE is used by default if not specified.");
    metaSequence.getItems().add(actionElem);

    XmlSchemaElement customElem = new XmlSchemaElement(schema, false);
    customElem.setName("custom");
    customElem.setSchemaTypeName(Constants.XSD_STRING);
    customElem.setMinOccurs(0);
    // Long.MAX_VALUE is the value the XmlSchema library writes as maxOccurs="unbounded", so custom
    // may repeat any number of times, including zero.
    customElem.setMaxOccurs(Long.MAX_VALUE);
    SchemaGeneratorUtil.addDocumentation(schemaDoc, customElem, "Optional: List of custom values, e.g. comments or manual hints for processing");
    metaSequence.getItems().add(customElem);

    metaType.setParticle(metaSequence);
    return metaType;
  }

  /**
   * Every child is optional, so an empty parent element validates, and so does one carrying any
   * subset of type, id and name in this order.
   */
  private XmlSchemaType buildImportMetaParent(XmlSchema schema, Document schemaDoc) throws XmlSchemaSerializerException {
    XmlSchemaComplexType parentType = new XmlSchemaComplexType(schema, false);

    XmlSchemaSequence parentSequence = new XmlSchemaSequence();

    XmlSchemaElement typeElem = new XmlSchemaElement(schema, false);
    typeElem.setName("type");
    typeElem.setSchemaTypeName(Constants.XSD_STRING);
    typeElem.setMinOccurs(0);
    SchemaGeneratorUtil.addDocumentation(schemaDoc, typeElem, "Optional: Type of the parent");
    parentSequence.getItems().add(typeElem);

    XmlSchemaElement idElem = new XmlSchemaElement(schema, false);
    idElem.setName("id");
    idElem.setSchemaTypeName(Constants.XSD_STRING);
    idElem.setMinOccurs(0);
    SchemaGeneratorUtil.addDocumentation(schemaDoc, idElem, "Optional: Identifier of the parent");
    parentSequence.getItems().add(idElem);

    XmlSchemaElement nameElem = new XmlSchemaElement(schema, false);
    nameElem.setName("name");
    nameElem.setSchemaTypeName(Constants.XSD_STRING);
    nameElem.setMinOccurs(0);
    SchemaGeneratorUtil.addDocumentation(schemaDoc, nameElem, "Optional: Name of the parent");
    parentSequence.getItems().add(nameElem);

    parentType.setParticle(parentSequence);
    return parentType;
  }

  /**
   * The restriction adds a maxLength facet only when the constant has one. Without it, the type is
   * just a named alias of the base type. For example, a base of xs:string with maxLength 255
   * accepts a 255-character value and rejects a 256-character one.
   */
  private XmlSchemaType buildSimpleRestrictionType(XmlSchema schema, ImportSchemaTypes importType) throws XmlSchemaSerializerException {
    XmlSchemaSimpleType type = new XmlSchemaSimpleType(schema, true);
    XmlSchemaSimpleTypeRestriction typeRestriction = new XmlSchemaSimpleTypeRestriction();
    typeRestriction.setBaseTypeName(importType.getBaseTypeName());
    if (importType.hasMaxLength()) {
      typeRestriction.getFacets().add(new XmlSchemaMaxLengthFacet(importType.getMaxLength(), false));
    }

    type.setContent(typeRestriction);
    return type;
  }

  /**
   * The xs:all group lets uri, name and md5 appear in any order, each at most once. uri keeps the
   * default minOccurs of one and is therefore required.
   */
  private XmlSchemaType buildAttachmentType(XmlSchema schema, Document schemaDoc, ImportSchemaTypes importType) throws XmlSchemaSerializerException {
    XmlSchemaComplexType type = new XmlSchemaComplexType(schema, true);
    XmlSchemaAll all = new XmlSchemaAll();

    XmlSchemaElement uriElem = new XmlSchemaElement(schema, false);
    uriElem.setName("uri");
    uriElem.setSchemaTypeName(Constants.XSD_STRING);
    SchemaGeneratorUtil.addDocumentation(schemaDoc, uriElem, "Mandatory: file URI to attachment file");
    all.getItems().add(uriElem);

    XmlSchemaElement nameElem = new XmlSchemaElement(schema, false);
    nameElem.setName("name");
    nameElem.setSchemaTypeName(Constants.XSD_STRING);
    nameElem.setMinOccurs(0);
    SchemaGeneratorUtil.addDocumentation(schemaDoc, nameElem, "Optional: Name of attachment file");
    all.getItems().add(nameElem);

    XmlSchemaElement md5Elem = new XmlSchemaElement(schema, false);
    md5Elem.setName("md5");
    md5Elem.setSchemaTypeName(Constants.XSD_STRING);
    md5Elem.setMinOccurs(0);
    SchemaGeneratorUtil.addDocumentation(schemaDoc, md5Elem, "Optional: md5 checksum of attachment file");
    all.getItems().add(md5Elem);

    type.setParticle(all);
    return type;
  }

  /**
   * value is always present and required. The optional remarks element is added only for constants
   * that have a max length, and that length becomes its maxLength facet. A constant without a max
   * length therefore yields a type containing only value.
   */
  private XmlSchemaType buildPicklistType(XmlSchema schema, Document schemaDoc, ImportSchemaTypes importType) throws XmlSchemaSerializerException {
    XmlSchemaComplexType type = new XmlSchemaComplexType(schema, true);
    XmlSchemaAll all = new XmlSchemaAll();

    XmlSchemaElement valueElem = new XmlSchemaElement(schema, false);
    valueElem.setName("value");
    valueElem.setSchemaTypeName(Constants.XSD_STRING);
    SchemaGeneratorUtil.addDocumentation(schemaDoc, valueElem, "Mandatory: Textual or coded representation of phrasegroup");
    all.getItems().add(valueElem);

    if (importType.hasMaxLength()) {
      XmlSchemaElement remarksElem = new XmlSchemaElement(schema, false);
      remarksElem.setName("remarks");
      remarksElem.setMinOccurs(0);
      XmlSchemaSimpleType remarksType = new XmlSchemaSimpleType(schema, false);
      XmlSchemaSimpleTypeRestriction remarksTypeRestriction = new XmlSchemaSimpleTypeRestriction();
      remarksTypeRestriction.setBaseTypeName(Constants.XSD_STRING);
      remarksTypeRestriction.getFacets().add(new XmlSchemaMaxLengthFacet(importType.getMaxLength(), false));
      remarksType.setContent(remarksTypeRestriction);
      remarksElem.setSchemaType(remarksType);
      SchemaGeneratorUtil.addDocumentation(schemaDoc, remarksElem, "Optional: Textual remarks to phrasegroup");
      all.getItems().add(remarksElem);
    }
    type.setParticle(all);
    return type;
  }

  /**
   * Both children are optional, so an empty quantity validates. value and unit take their types
   * from the NumericField and PicklistField constants rather than from built-in XSD types.
   */
  private XmlSchemaType buildQuantityType(XmlSchema schema, ImportSchemaTypes importType) throws XmlSchemaSerializerException {
    XmlSchemaComplexType type = new XmlSchemaComplexType(schema, true);
    XmlSchemaAll all = new XmlSchemaAll();
    XmlSchemaElement valueElem = new XmlSchemaElement(schema, false);
    valueElem.setName("value");
    valueElem.setMinOccurs(0);
    ImportSchemaTypes.NumericField.setSchemaTypeName(valueElem);
    all.getItems().add(valueElem);
    XmlSchemaElement unitElem = new XmlSchemaElement(schema, false);
    unitElem.setName("unit");
    unitElem.setMinOccurs(0);
    ImportSchemaTypes.PicklistField.setSchemaTypeName(unitElem);
    all.getItems().add(unitElem);
    type.setParticle(all);
    return type;
  }

  /**
   * Unlike the quantity type, value is required here and is a plain string, so range text is not
   * checked as numeric by the schema. unit is an optional picklist-typed element.
   */
  private XmlSchemaType buildRangeUnitType(XmlSchema schema, ImportSchemaTypes importType) throws XmlSchemaSerializerException {
    XmlSchemaComplexType type = new XmlSchemaComplexType(schema, true);
    XmlSchemaAll all = new XmlSchemaAll();
    XmlSchemaElement valueElem = new XmlSchemaElement(schema, false);
    valueElem.setName("value");
    valueElem.setMinOccurs(1);
    valueElem.setSchemaTypeName(Constants.XSD_STRING);
    all.getItems().add(valueElem);
    XmlSchemaElement unitElem = new XmlSchemaElement(schema, false);
    unitElem.setName("unit");
    unitElem.setMinOccurs(0);
    ImportSchemaTypes.PicklistField.setSchemaTypeName(unitElem);
    all.getItems().add(unitElem);

    type.setParticle(all);
    return type;
  }

  /**
   * There are no facets, so any string validates. The importType argument does not influence the
   * result, which is why the Half and Full variants are identical apart from their names.
   */
  private XmlSchemaType buildRangeWithoutUnitType(XmlSchema schema, ImportSchemaTypes importType) throws XmlSchemaSerializerException {
    XmlSchemaSimpleType type = new XmlSchemaSimpleType(schema, true);
    XmlSchemaSimpleTypeRestriction typeRestriction = new XmlSchemaSimpleTypeRestriction();
    typeRestriction.setBaseTypeName(Constants.XSD_STRING);
    type.setContent(typeRestriction);
    return type;
  }

  /**
   * All nine children are optional and sit in an xs:all group, so any combination may appear once
   * each in any order. The fields beyond uuid, type and name are documented as applying only to
   * particular referenced document types.
   */
  private XmlSchemaType buildDocumentReferenceType(XmlSchema schema, Document schemaDoc, ImportSchemaTypes importType) throws XmlSchemaSerializerException {
    XmlSchemaComplexType type = new XmlSchemaComplexType(schema, true);
    XmlSchemaAll all = new XmlSchemaAll();

    // The annotation is attached to the all group itself rather than to the complex type, so it
    // appears inside the type's content model.
    SchemaGeneratorUtil.addDocumentation(schemaDoc, all, "There are specialized import structures for some types, aligned with the functionality provided in the IUCLID search/query API");

    XmlSchemaElement uuidElem = new XmlSchemaElement(schema, false);
    uuidElem.setName("uuid");
    // uuid is typed through the UUIDField constant, so its lexical rules come from that generated
    // type, not from a plain string.
    ImportSchemaTypes.UUIDField.setSchemaTypeName(uuidElem);
    uuidElem.setMinOccurs(0);
    SchemaGeneratorUtil.addDocumentation(schemaDoc, uuidElem, "UUID of the referenced entity/document");
    all.getItems().add(uuidElem);

    XmlSchemaElement typeElem = new XmlSchemaElement(schema, false);
    typeElem.setName("type");
    typeElem.setSchemaTypeName(Constants.XSD_STRING);
    typeElem.setMinOccurs(0);
    SchemaGeneratorUtil.addDocumentation(schemaDoc, typeElem, "IUCLID entity/document type");
    all.getItems().add(typeElem);

    XmlSchemaElement nameElem = new XmlSchemaElement(schema, false);
    nameElem.setName("name");
    nameElem.setSchemaTypeName(Constants.XSD_STRING);
    nameElem.setMinOccurs(0);
    SchemaGeneratorUtil.addDocumentation(schemaDoc, nameElem, "Name of the entity/document to reference");
    all.getItems().add(nameElem);

    XmlSchemaElement titleElem = new XmlSchemaElement(schema, false);
    titleElem.setName("title");
    titleElem.setSchemaTypeName(Constants.XSD_STRING);
    titleElem.setMinOccurs(0);
    SchemaGeneratorUtil.addDocumentation(schemaDoc, titleElem, "LITERATURE: corresponds to the IUCLID field LITERATURE.GeneralInfo.Name");
    all.getItems().add(titleElem);

    XmlSchemaElement ownerStudyNoElem = new XmlSchemaElement(schema, false);
    ownerStudyNoElem.setName("owner_study_no");
    ownerStudyNoElem.setSchemaTypeName(Constants.XSD_STRING);
    ownerStudyNoElem.setMinOccurs(0);
    SchemaGeneratorUtil.addDocumentation(schemaDoc, ownerStudyNoElem, "LITERATURE: corresponds to the IUCLID field LITERATURE.GeneralInfo.CompanyOwnerStudyNo");
    all.getItems().add(ownerStudyNoElem);

    XmlSchemaElement casNumberElem = new XmlSchemaElement(schema, false);
    casNumberElem.setName("cas_number");
    casNumberElem.setSchemaTypeName(Constants.XSD_STRING);
    casNumberElem.setMinOccurs(0);
    SchemaGeneratorUtil.addDocumentation(schemaDoc, casNumberElem, "REFERENCE_SUBSTANCE: corresponds to the IUCLID field REFERENCE_SUBSTANCE.Inventory.CASNumber");
    all.getItems().add(casNumberElem);

    XmlSchemaElement casNameElem = new XmlSchemaElement(schema, false);
    casNameElem.setName("cas_name");
    casNameElem.setSchemaTypeName(Constants.XSD_STRING);
    casNameElem.setMinOccurs(0);
    SchemaGeneratorUtil.addDocumentation(schemaDoc, casNameElem, "REFERENCE_SUBSTANCE: corresponds to the IUCLID field REFERENCE_SUBSTANCE.Inventory.CASName");
    all.getItems().add(casNameElem);

    XmlSchemaElement firstNameElem = new XmlSchemaElement(schema, false);
    firstNameElem.setName("first_name");
    firstNameElem.setSchemaTypeName(Constants.XSD_STRING);
    firstNameElem.setMinOccurs(0);
    SchemaGeneratorUtil.addDocumentation(schemaDoc, firstNameElem, "CONTACT: corresponds to the IUCLID field CONTACT.GeneralInfo.FirstName");
    all.getItems().add(firstNameElem);

    XmlSchemaElement lastNameElem = new XmlSchemaElement(schema, false);
    lastNameElem.setName("last_name");
    lastNameElem.setSchemaTypeName(Constants.XSD_STRING);
    lastNameElem.setMinOccurs(0);
    SchemaGeneratorUtil.addDocumentation(schemaDoc, lastNameElem, "CONTACT: corresponds to the IUCLID field CONTACT.GeneralInfo.LastName");
    all.getItems().add(lastNameElem);

    XmlSchemaElement organisationElem = new XmlSchemaElement(schema, false);
    organisationElem.setName("organisation");
    organisationElem.setSchemaTypeName(Constants.XSD_STRING);
    organisationElem.setMinOccurs(0);
    SchemaGeneratorUtil.addDocumentation(schemaDoc, organisationElem, "CONTACT: corresponds to the IUCLID field CONTACT.GeneralInfo.Organisation");
    all.getItems().add(organisationElem);

    type.setParticle(all);
    return type;
  }

  /**
   * This builder uses a sequence, so confidentiality, legislations and justification must appear
   * in that order, although each may be left out.
   */
  private XmlSchemaType buildDataProtectionType(XmlSchema schema, ImportSchemaTypes importType) throws XmlSchemaSerializerException {
    XmlSchemaComplexType type = new XmlSchemaComplexType(schema, true);
    XmlSchemaSequence seq = new XmlSchemaSequence();
    XmlSchemaElement confidentialityElem = new XmlSchemaElement(schema, false);
    confidentialityElem.setName("confidentiality");
    ImportSchemaTypes.PicklistField.setSchemaTypeName(confidentialityElem);
    confidentialityElem.setMinOccurs(0);
    // Nillable lets an instance send the element with xsi:nil="true" to state an explicit empty
    // value, which differs from leaving the element out.
    confidentialityElem.setNillable(true);
    seq.getItems().add(confidentialityElem);
    XmlSchemaElement legislationsElem = new XmlSchemaElement(schema, false);
    legislationsElem.setName("legislations");
    // legislations may repeat without limit, each occurrence a picklist value, while
    // confidentiality and justification may appear at most once.
    legislationsElem.setMaxOccurs(Long.MAX_VALUE);
    ImportSchemaTypes.PicklistField.setSchemaTypeName(legislationsElem);
    legislationsElem.setMinOccurs(0);
    legislationsElem.setNillable(true);
    seq.getItems().add(legislationsElem);
    XmlSchemaElement justificationElem = new XmlSchemaElement(schema, false);
    justificationElem.setName("justification");
    ImportSchemaTypes.TextLargeField.setSchemaTypeName(justificationElem);
    justificationElem.setMinOccurs(0);
    justificationElem.setNillable(true);
    seq.getItems().add(justificationElem);
    type.setParticle(seq);
    return type;
  }


}
