/*
 * Catalogues the schema types used for import, each pairing an optional item type, an optional XSD
 * base type, a documentation text, and optional length, half-bounded and unit constraints.
 * isForDefinition tests a JSON field definition against those constraints so that a definition can
 * be matched to a constant. getTypeName gives each constant a qualified name in the "iip"
 * namespace, and setSchemaTypeName puts that name on an XmlSchemaElement. Every constructor
 * overload funnels into the six-argument one, which fills unspecified parts with null,
 * MAX_LENGTH_UNDEFINED or false.
 */
package eu.gartario.esub.iuclid.definition.io;

import com.fasterxml.jackson.databind.JsonNode;

import eu.gartario.esub.iuclid.client.entities.IuclidItemType;

import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.constants.Constants;

/**
 * Enumeration of the supported type-wise constraints and formats
 */
public enum ImportSchemaTypes {
	
	
	
	
	// meta container
	ImportMeta("Description of the expected versions for compatibility checks and processing hints"),
	// uuid holder
	UUIDField(Constants.XSD_STRING, "Used to hold unique identifier information for a block"),
	
	// primitive types
	BooleanField(IuclidItemType.Boolean, Constants.XSD_BOOLEAN, "Boolean value"),
	DateField(IuclidItemType.Date, Constants.XSD_DATE, "Date value"),
	NumericField(IuclidItemType.Numeric, Constants.XSD_DOUBLE, "Numeric value"),
	/**
	 * This resolves to the four-argument overload with a base type, so 255 is stored and only Text
	 * definitions whose maxLength or remarksMaxLength is exactly 255 are accepted.
	 */
	TextSmallField(IuclidItemType.Text, Constants.XSD_STRING, "Textual value with a maximum of 255 characters", 255),
	TextMediumField(IuclidItemType.Text, Constants.XSD_STRING, "Textual value with a maximum of 2000 characters", 2000),
	TextLargeField(IuclidItemType.Text, Constants.XSD_STRING, "Textual value with a maximum of 32768 characters", 32768),
	/**
	 * With no length set, this constant accepts any Text definition that is neither half-bounded
	 * nor has a unit, so a Text definition with maxLength 255 satisfies both TextSmallField and
	 * this one.
	 */
	TextRichField(IuclidItemType.Text, Constants.XSD_STRING, "Rich textual value (HTML encoded)"),
	
	// reference value types
	InventoryReferenceField(IuclidItemType.InventoryReference, Constants.XSD_STRING, "Chemical inventory value with syntax 'casname@code'"),
	BlockReferenceField(IuclidItemType.BlockReference, Constants.XSD_STRING, "Reference value to a block uuid"),
	DefinitionReferenceField(IuclidItemType.DefinitionReference, Constants.XSD_STRING, "Reference value to a definition"),
	
	// picklist types
	PicklistField(IuclidItemType.Picklist, "Picklist value without remarks"),
	
	/**
	 * No base type is given here, and the length is matched against either maxLength or
	 * remarksMaxLength of a Picklist definition.
	 */
	PicklistRemarksSmallField(IuclidItemType.Picklist, "Picklist value with textual remarks with maximum of 255 characters", 255),
	PicklistRemarksMediumField(IuclidItemType.Picklist, "Picklist value with textual remarks with maximum of 2000 characters", 2000),
	PicklistRemarksLargeField(IuclidItemType.Picklist, "Picklist value with textual remarks with maximum of 32768 characters", 32768),
	
	// composite definitions
	QuantityField(IuclidItemType.Quantity, "Numeric value with a unit phrasegroup", false, true),
	
	/**
	 * The two booleans are isHalfBounded and then hasUnit, and both must equal what the definition
	 * declares, with an absent halfBounded counting as false.
	 */
	RangeHalfField(IuclidItemType.Range, "Half range with one qualifier and value without a unit phrasegroup", true, false),
	RangeHalfUnitField(IuclidItemType.Range, "Half range with one qualifier and value with a unit phrasegroup", true, true),
	RangeFullField(IuclidItemType.Range, "Full range with lower qualifier, lower value, upper qualifier and upper value without a unit phrasegroup", false, false),
	RangeFullUnitField(IuclidItemType.Range, "Full range with lower qualifier, lower value, upper qualifier and upper value with a unit phrasegroup", false, true),
	// references to documents
	DocumentReferenceField(IuclidItemType.DocumentReference, "Description of a document reference"),
	// file-like attachments
	AttachmentField(IuclidItemType.Attachment, "Description of a file attachment"),
	// data protection block
	DataProtectionBlock(IuclidItemType.DataProtection, "Data protection value composed of confidentiality, justification and legislation values"),
	
	;
	
	/**
	 * Sentinel for no length constraint. It is also used when a definition lacks maxLength or
	 * remarksMaxLength, so such definitions never match a constant that carries a length.
	 */
	public static final int MAX_LENGTH_UNDEFINED = -1;
	
	private final IuclidItemType forType;
	private final String documentation;
	private final QName baseTypeName;
	
	
	/**
	 * These initial values are overwritten by the six-argument constructor, which every overload
	 * reaches.
	 */
	private int maxLength = MAX_LENGTH_UNDEFINED;
	private boolean isHalfBounded = false;
	private boolean hasUnit = false;
	
	
	private ImportSchemaTypes() {
		this(null, null, null);
	}
	private ImportSchemaTypes(String documentation) {
		this(null, null, documentation);
	}
	private ImportSchemaTypes(QName baseTypeName, String documentation) {
		this(null, baseTypeName, documentation);
	}
	private ImportSchemaTypes(IuclidItemType forType) {
		this(forType, null, null);
	}
	private ImportSchemaTypes(IuclidItemType forType, QName baseTypeName) {
		this(forType, baseTypeName, null);
	}
	private ImportSchemaTypes(IuclidItemType forType, String documentation) {
		this(forType, null, documentation);
	}
	private ImportSchemaTypes(IuclidItemType forType, String documentation, int maxLength) {
		this(forType, null, documentation, maxLength, false, false);
	}
	private ImportSchemaTypes(IuclidItemType forType, String documentation, boolean isHalfBounded, boolean hasUnit) {
		this(forType, null, documentation, MAX_LENGTH_UNDEFINED, isHalfBounded, hasUnit);
	}
	private ImportSchemaTypes(IuclidItemType forType, QName baseTypeName, String documentation) {
		this(forType, baseTypeName, documentation, MAX_LENGTH_UNDEFINED, false, false);
	}
	private ImportSchemaTypes(IuclidItemType forType, QName baseTypeName, String documentation, int maxLength) {
		this(forType, baseTypeName, documentation, maxLength, false, false);
	}
	private ImportSchemaTypes(IuclidItemType forType, QName baseTypeName, String documentation, int maxLength, boolean isHalfBounded, boolean hasUnit) {
		this.forType = forType;
		this.baseTypeName = baseTypeName;
		this.documentation = documentation;
		this.maxLength = maxLength;
		this.isHalfBounded = isHalfBounded;
		this.hasUnit = hasUnit;
	}
	
	
	public boolean hasForType() {
		return this.forType != null;
	}
	public IuclidItemType getForType() {
		return forType;
	}
	/**
	 * Requires a definition with a "type" member. Constants without forType, such as ImportMeta
	 * and UUIDField, never match. Length is compared exactly rather than as a bound: a Text
	 * definition with maxLength 300 fails every Text constant that carries a length but passes
	 * TextRichField.
	 */
	public boolean isForDefinition(JsonNode definition) {
		if (!hasForType()) {
			return false;
		}
		
		String defType = definition.get("type").asText();
		
		if (!getForType().is(defType)) {
			return false;
		}
		if (maxLength != MAX_LENGTH_UNDEFINED) {
			int maxDefinedLength = definition.hasNonNull("maxLength") ? definition.get("maxLength").asInt() : MAX_LENGTH_UNDEFINED;
			int remarksMaxDefinedLength = definition.hasNonNull("remarksMaxLength") ? definition.get("remarksMaxLength").asInt() : MAX_LENGTH_UNDEFINED;
			// The check passes if either declared length equals the constant's, so {type Picklist,
			// remarksMaxLength 2000} matches PicklistRemarksMediumField but not the 255 variant.
			if (maxLength != maxDefinedLength && maxLength != remarksMaxDefinedLength) {
				return false;
			}
		}
		if (isHalfBounded != (definition.hasNonNull("halfBounded") && definition.get("halfBounded").asBoolean())) {
			return false;
		}
		// A unit counts as present only when unitPhrasegroup is non-null, and its value is not
		// inspected.
		if (hasUnit != definition.hasNonNull("unitPhrasegroup")) {
			return false;
		}
		return true;
	}
	public boolean hasBaseTypeName() {
		return baseTypeName != null;
	}
	public QName getBaseTypeName() {
		return baseTypeName;
	}
	public boolean hasDocumentation() {
		return documentation != null;
	}
	public String getDocumentation() {
		return documentation;
	}
	
	public boolean hasMaxLength() {
		return maxLength != MAX_LENGTH_UNDEFINED;
	}
	public int getMaxLength() {
		return maxLength;
	}
	
	/**
	 * The namespace URI and prefix are both "iip" and the local part is the constant name, for
	 * example {iip}RangeFullUnitField. A new QName is built on each call.
	 */
	public QName getTypeName() {
		return new QName("iip", this.name(), "iip");
	}
	public void setSchemaTypeName(XmlSchemaElement elem) {
		elem.setSchemaTypeName(getTypeName());
	}

}
