/*
 * Imports quantity fields made of a numeric value and a unit picklist. Structured input hands
 * "value" to NumericTypeImporter and "unit" to an internal PicklistTypeImporter built from the
 * same mappings, phrases, separator and hints. A text cell is split by QUANTITY_PATTERN into a
 * number, normalised with checkDecimalSeparators and parsed as a double, and a unit resolved with
 * importPicklistValue. When unit phrases begin with a number in scientific notation, that number
 * can be moved into the unit text instead.
 */
package eu.gartario.esub.iuclid.io.importer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import eu.gartario.esub.iuclid.client.entities.IuclidItemType;
import eu.gartario.esub.iuclid.client.entities.phrases.PhraseGroupElem;
import eu.gartario.esub.iuclid.client.entities.phrases.PhraseGroupElemExt;
import eu.gartario.esub.iuclid.client.entities.phrases.PhraseGroupMapping;
import eu.gartario.esub.iuclid.ext.DocumentViolation;
import eu.gartario.esub.iuclid.ext.DocumentViolationCode;
import eu.gartario.esub.iuclid.io.ImportJob;
import eu.gartario.esub.iuclid.io.util.PicklistMatchUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class QuantityTypeImporter extends AbstractTypeImporter {
	/**
	 * Both groups are optional, so "1,5 mg" gives val "1,5" and unit "mg", "12mg" gives "12" and
	 * "mg", and "mg" gives no val. The greedy unit group keeps trailing spaces, which picklist
	 * matching trims later.
	 */
	public final static Pattern QUANTITY_PATTERN = Pattern.compile("^\\s*(?<val>[+\\-]?([0-9]*[.,])?[0-9]+([eE][+\\-]?[0-9]+)?)?\\s*(?<unit>.*)?\\s*$", Pattern.DOTALL);
	private final List<PhraseGroupMapping> mappings;
	private final Map<String, Set<PhraseGroupElem>> phrases;
	private final NumericTypeImporter numImporter;
	private final PicklistTypeImporter plImporter;

	public QuantityTypeImporter(ImportJob importJob, List<PhraseGroupMapping> mappings, Map<String, Set<PhraseGroupElem>> phrases, char metaSeparator, Map<String, Object> processingHints) {
		super(importJob);
		this.mappings = mappings;
		this.phrases = phrases;
		this.numImporter = new NumericTypeImporter(importJob);
		this.plImporter = new PicklistTypeImporter(importJob, mappings, phrases, metaSeparator, processingHints);
	}

	@Override
	public boolean isImportingType(String entryType) {
		return IuclidItemType.Quantity.is(entryType);
	}

	@Override
	public JsonNode importNode(ObjectNode parentNode, ObjectNode entryDef, String entryName, String entryPath, JsonNode entryNode) {
		ObjectNode quantityNode = entryDef.objectNode();

		if(entryNode.hasNonNull("value")) {
			quantityNode.set("value", numImporter.importNode(parentNode, entryDef, entryName, entryPath, entryNode.get("value")));
		}

		if(entryNode.hasNonNull("unit")) {
			quantityNode.set("unit", plImporter.importNode(entryDef, entryDef, entryName, entryPath, entryNode.get("unit")));
		}

		return quantityNode;
	}

	@Override
	public JsonNode importValue(ObjectNode parentNode, ObjectNode entryDef, String entryName, String entryPath, String entry) {
		ObjectNode valueNode = om.createObjectNode();
		Matcher qMatcher = QUANTITY_PATTERN.matcher(entry);
		if(!qMatcher.matches()) {
			importJob.addViolation(entryPath, new DocumentViolation(DocumentViolationCode.QUANTITY_UNEXPECTED_FORMAT));
			valueNode.set("value", TextNode.valueOf(entry));
		}

		// Scientific notation is detected on the raw number, before decimal separators are
		// normalised.
		boolean isSNotation = false;

		String valStr = qMatcher.group("val");
		// If normalising or parsing the number throws, the violation is recorded and the number's
		// text is kept as a text value.
		if(!StringUtils.isEmpty(valStr)) {
			try {
				isSNotation = PhraseGroupElemExt.SCIENTIFIC_NOTATION_FULL_PATTERN.matcher(valStr).matches();
				valStr = checkDecimalSeparators(entryPath, valStr);
				valueNode.set("value", DoubleNode.valueOf(Double.parseDouble(valStr)));
			} catch (Exception ex) {
				importJob.addViolation(entryPath, new DocumentViolation(DocumentViolationCode.QUANTITY_VALUE_INVALID));
				valueNode.set("value", TextNode.valueOf(valStr));
			}
		}

		String unitStr = qMatcher.group("unit");
		// Unit text is resolved only when the definition names a unitPhrasegroup. Without one, any
		// unit text is dropped, and the group code must be a key of phrases.
		if(entryDef.hasNonNull("unitPhrasegroup") && StringUtils.isNotEmpty(unitStr)) {
			Set<PhraseGroupElem> unitPhrases = phrases.get(entryDef.get("unitPhrasegroup").asText());

			boolean phrasesWithSNotation = unitPhrases.stream().anyMatch(p -> p.getIip().isStartsWithScientifcNotationValue());

			// The number plus unit is scored against the number alone, and ties favour the merged
			// text. If "1E-3 x" and "x" each match one phrase, the unit becomes "1E-3 x" and
			// "value" is removed. The merged text uses the number as left by
			// checkDecimalSeparators.
			if(phrasesWithSNotation && isSNotation) {
				String mergedStr = valStr + " " + unitStr;

				Set<PhraseGroupElem> matchedPhrasesWithSNotation = PicklistMatchUtil.matchValues(mappings, unitPhrases, mergedStr, plImporter.getMinMatchAmount());
				Set<PhraseGroupElem> matchedPhrasesWithoutSNotation = PicklistMatchUtil.matchValues(mappings, unitPhrases, unitStr, plImporter.getMinMatchAmount());

				if(matchedPhrasesWithSNotation.size() >= matchedPhrasesWithoutSNotation.size()) {
					unitStr = mergedStr;
					valueNode.remove("value");
				}
			}

			valueNode.set("unit", plImporter.importPicklistValue(entryDef, entryPath, unitStr));
		}

		// Empty when neither a value nor a unit was produced, such as a blank cell or unit text
		// without a unitPhrasegroup; the raw entry is then kept as the value.
		if(valueNode.isEmpty()) {
			importJob.addViolation(entryPath, new DocumentViolation(DocumentViolationCode.QUANTITY_UNEXPECTED_FORMAT));
			valueNode.set("value", TextNode.valueOf(entry));
		}

		parentNode.set(entryName, valueNode);
		return valueNode;
	}
}
