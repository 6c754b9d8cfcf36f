/*
 * Parses range entries, given either as structured JSON or as free text, into an object node with
 * optional lowerQualifier, lowerValue, upperQualifier, upperValue and unit fields. Parse problems
 * are recorded as violations on the shared import job, and a node is still returned. The entry
 * definition drives the parse: halfBounded chooses between the half-range and full-range rules,
 * the qualifier arrays become regex alternations, and unitPhrasegroup selects the unit phrase set.
 * Free-text parsing takes pieces from the front in order (qualifier, number, qualifier, number,
 * unit), and each step hands its leftover to the next. Unit text goes to the picklist importer,
 * and a leading scientific-notation number may be folded into the unit when that matches the
 * phrase list at least as well.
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

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class RangeTypeImporter extends AbstractTypeImporter {

  /**
   * Matches any text: an optional 'l' prefix, then an optional signed number with '.' or ',' as
   * decimal separator and an optional exponent, then everything else as unit. For example, "-1,5e3
   * mg" gives val "-1,5e3" and ".5" gives val ".5". The unit group is greedy, so trailing
   * whitespace stays in it.
   */
  public static final Pattern RANGE_LV_UNIT_PATTERN =
      Pattern.compile(
          "^\\s*l?(?<val>[+\\-]?([0-9]*[.,])?[0-9]+([eE][+\\-]?[0-9]+)?)?\\s*(?<unit>.*)?\\s*$",
          Pattern.DOTALL);
  /**
   * Splits off a number and unit for an upper value. The optional 'u' prefix sits inside the
   * number group, so it is only consumed when a number follows it.
   */
  public static final Pattern RANGE_UV_UNIT_PATTERN =
      Pattern.compile(
          "^\\s*(?:u?(?<val>[+\\-]?([0-9]*[.,])?[0-9]+([eE][+\\-]?[0-9]+)?))?\\s*(?<unit>.*)?\\s*$",
          Pattern.DOTALL);

  /**
   * Same split as the lower-value pattern, but the rest is named leftover because in full ranges
   * it still holds the upper qualifier, the upper number and the unit.
   */
  public static final Pattern RANGE_LV_LEFTOVER_PATTERN =
      Pattern.compile(
          "^\\s*l?(?<val>[+\\-]?([0-9]*[.,])?[0-9]+([eE][+\\-]?[0-9]+)?)?\\s*(?<leftover>.*)?\\s*$",
          Pattern.DOTALL);
  /**
   * Phrase group mappings used by every picklist match, both here and in the picklist importer.
   */
  private final List<PhraseGroupMapping> mappings;
  /**
   * Phrase sets keyed by the definition's unitPhrasegroup text; the set found there is the
   * candidate list for unit matching.
   */
  private final Map<String, Set<PhraseGroupElem>> phrases;
  private final NumericTypeImporter numImporter;
  private final PicklistTypeImporter plImporter;

  public RangeTypeImporter(
      ImportJob importJob,
      List<PhraseGroupMapping> mappings,
      Map<String, Set<PhraseGroupElem>> phrases,
      char metaSeparator,
      Map<String, Object> processingHints) {
    super(importJob);
    this.mappings = mappings;
    this.phrases = phrases;
    this.numImporter = new NumericTypeImporter(importJob);
    // The picklist importer gets the same job, mappings and phrases, so unit lookups here and
    // through it use one phrase set and record violations on one job.
    this.plImporter = new PicklistTypeImporter(importJob, mappings, phrases, metaSeparator, processingHints);
  }

  @Override
  public boolean isImportingType(String entryType) {
    return IuclidItemType.Range.is(entryType);
  }

  @Override
  public JsonNode importNode(
      ObjectNode parentNode,
      ObjectNode entryDef,
      String entryName,
      String entryPath,
      JsonNode entryNode) {
    // With a unit phrase group, the JSON entry is expected as an object whose value holds the
    // range text and whose unit holds the picklist entry; otherwise the whole entry is the range
    // text. If value is absent or null, the result starts as an empty node, so a unit-only entry
    // yields just the unit field.
    if (entryDef.hasNonNull("unitPhrasegroup")) {
      ObjectNode rangeNode = entryDef.objectNode();
      if (entryNode.hasNonNull("value")) {
        rangeNode = validateRangeValue(entryDef, entryNode.get("value"), entryPath);
      }
      if (entryNode.hasNonNull("unit")) {
        // The range definition is passed as both the parent and the definition of the unit
        // picklist import.
        rangeNode.set(
            "unit",
            plImporter.importNode(entryDef, entryDef, entryName, entryPath, entryNode.get("unit")));
      }
      return rangeNode;
    }
    return validateRangeValue(entryDef, entryNode, entryPath);
  }

  /**
   * halfBounded must be present and true to select the half-range rules; a missing or false flag
   * falls back to the full-range rules.
   */
  private ObjectNode validateRangeValue(ObjectNode entryDef, JsonNode value, String path) {
    boolean isHalfRange =
        entryDef.get("halfBounded") != null && entryDef.get("halfBounded").asBoolean();
    return isHalfRange
        ? validateHalfRange(entryDef, value, path)
        : validateFullRange(entryDef, value, path);
  }

  private ObjectNode validateHalfRange(ObjectNode entryDef, JsonNode valNode, String path) {
    String value = valNode.asText();
    ObjectNode rangeNode = entryDef.objectNode();
    // Blank or whitespace-only text yields an empty node with no violation.
    if (StringUtils.isEmpty(value.trim())) {
      return rangeNode;
    }
    // for half-bounded this should be possible without optional values
    String lqRegex = "(?<lq>" + getRangeBoundQualifiersRegex(entryDef, "boundQualifiers") + ")";
    Matcher matcher =
        Pattern.compile(
                "^\\s*"
                    + lqRegex
                    + "?\\s*(?<val>[+\\-]?([0-9]*[.,])?[0-9]+([eE][+\\-]?[0-9]+)?)\\s*$")
            .matcher(value);
    if (matcher.matches()) {
      addValueAsTextNode(rangeNode, "lowerQualifier", matcher.group("lq"));
      String valStr = matcher.group("val");
      try {
        if (!StringUtils.isEmpty(valStr)) {
          // The regex accepts ',' or '.' as separator, so the matched text passes through
          // checkDecimalSeparators before parsing. If parsing still throws, the raw text is kept
          // as a text lowerValue next to a RANGE_VALUE_INVALID violation, so the input is not
          // lost.
          valStr = checkDecimalSeparators(path, valStr);
          rangeNode.set("lowerValue", DoubleNode.valueOf(Double.parseDouble(valStr)));
        }
      } catch (NumberFormatException ex) {
        importJob.addViolation(
            path, new DocumentViolation(DocumentViolationCode.RANGE_VALUE_INVALID));
        rangeNode.set("lowerValue", TextNode.valueOf(valStr));
      }
    } else {
      // Any extra text after the number, such as a unit, ends up here.
      importJob.addViolation(
          path, new DocumentViolation(DocumentViolationCode.RANGE_HALF_UNEXPECTED_FORMAT));
    }
    return rangeNode;
  }

  private ObjectNode validateFullRange(ObjectNode entryDef, JsonNode valNode, String path) {
    String value = valNode.asText();
    ObjectNode rangeNode = entryDef.objectNode();
    if (StringUtils.isEmpty(value.trim())) {
      return rangeNode;
    }
    // create regex for lower-bound qualifiers, lower-value, upper-bound qualifiers, and upper-value
    String lqRegex = "(?<lq>" + getRangeBoundQualifiersRegex(entryDef, "lowerBoundQualifiers") + ")";
    // Both bound values reuse one number pattern. Its group is renamed to lv and uv because a
    // single Java pattern cannot define the same named group twice. The 'l' and 'u' letters are
    // optional literal prefixes before the lower and upper number.
    String lvRegex =
        "l?"
            + "(?<val>[+\\-]?([0-9]*[.,])?[0-9]+([eE][+\\-]?[0-9]+)?)"
                .replace("val", "lv"); // val includes prefixed negative values
    String uqRegex = "(?<uq>" + getRangeBoundQualifiersRegex(entryDef, "upperBoundQualifiers") + ")";
    String uvRegex =
        "u?"
            + "(?<val>[+\\-]?([0-9]*[.,])?[0-9]+([eE][+\\-]?[0-9]+)?)"
                .replace("val", "uv"); // val includes prefixed negative values
    // first check if there is a full range value definition
    String matchPattern =
        "^\\s*"
            + lqRegex
            + "?\\s*"
            + lvRegex
            + "?\\s*"
            + uqRegex
            + "?\\s*"
            + uvRegex
            + "?\\s*$";
    // Every part is optional, so this accepts any subset of the four parts in order, separated by
    // optional whitespace. With lower [">"] and upper ["<"], "> 1 < 10" gives lq ">", lv "1", uq
    // "<" and uv "10". A bare "7" lands in lv only, because the optional lv group is tried before
    // uv.
    Matcher allMatcher = Pattern.compile(matchPattern, Pattern.DOTALL).matcher(value);
    if (allMatcher.matches()) {
      addValueAsTextNode(rangeNode, "lowerQualifier", allMatcher.group("lq"));
      addValueAsTextNode(rangeNode, "upperQualifier", allMatcher.group("uq"));
      String valStr = allMatcher.group("lv");
      try {
        if (!StringUtils.isEmpty(valStr)) {
          valStr = checkDecimalSeparators(path, valStr);
          rangeNode.set("lowerValue", DoubleNode.valueOf(Double.parseDouble(valStr)));
        }
      } catch (NumberFormatException ex) {
        importJob.addViolation(
            path, new DocumentViolation(DocumentViolationCode.RANGE_VALUE_INVALID));
        rangeNode.set("lowerValue", TextNode.valueOf(valStr));
      }
      valStr = allMatcher.group("uv");
      try {
        if (!StringUtils.isEmpty(valStr)) {
          valStr = checkDecimalSeparators(path, valStr);
          rangeNode.set("upperValue", DoubleNode.valueOf(Double.parseDouble(valStr)));
        }
      } catch (NumberFormatException ex) {
        importJob.addViolation(
            path, new DocumentViolation(DocumentViolationCode.RANGE_VALUE_INVALID));
        rangeNode.set("upperValue", TextNode.valueOf(valStr));
      }
      // check if the bounds are ordered properly
      if (rangeNode.has("lowerValue")
          && rangeNode.get("lowerValue").isDouble()
          && rangeNode.has("upperValue")
          && rangeNode.get("upperValue").isDouble()
          && rangeNode.get("lowerValue").asDouble() > rangeNode.get("upperValue").asDouble()) {
        // Order is only checked when both bounds parsed as numbers. Equal bounds pass, and a
        // reversed pair such as 10 and 5 is reported as RANGE_LV_UP_MISMATCH but still returned as
        // entered.
        importJob.addViolation(
            path, new DocumentViolation(DocumentViolationCode.RANGE_LV_UP_MISMATCH));
      }
      return rangeNode;
    }
    // second check if there is a lower-bound qualifier and value (increases specificity)
    matchPattern = "^\\s*" + lqRegex + "?\\s*" + lvRegex + "\\s*$";
    Matcher lowMatcher = Pattern.compile(matchPattern, Pattern.DOTALL).matcher(value);
    if (lowMatcher.matches()) {
      addValueAsTextNode(rangeNode, "lowerQualifier", lowMatcher.group("lq"));
      String valStr = lowMatcher.group("lv");
      try {
        if (!StringUtils.isEmpty(valStr)) {
          valStr = checkDecimalSeparators(path, valStr);
          rangeNode.set("lowerValue", DoubleNode.valueOf(Double.parseDouble(valStr)));
        }
      } catch (NumberFormatException ex) {
        importJob.addViolation(
            path, new DocumentViolation(DocumentViolationCode.RANGE_VALUE_INVALID));
        rangeNode.set("lowerValue", TextNode.valueOf(valStr));
      }
      return rangeNode;
    }
    // third check if there is an upper-bound qualifier and value (increases specificity)
    matchPattern = "^\\s*" + uqRegex + "?\\s*" + uvRegex + "\\s*$";
    Matcher upMatcher = Pattern.compile(matchPattern, Pattern.DOTALL).matcher(value);
    if (upMatcher.matches()) {
      addValueAsTextNode(rangeNode, "upperQualifier", upMatcher.group("uq"));
      String valStr = upMatcher.group("uv");
      try {
        if (!StringUtils.isEmpty(valStr)){
          valStr = checkDecimalSeparators(path, valStr);
          rangeNode.set("upperValue", DoubleNode.valueOf(Double.parseDouble(valStr)));
        } 
      } catch (Exception ex) {
        importJob.addViolation(
            path, new DocumentViolation(DocumentViolationCode.RANGE_VALUE_INVALID));
        rangeNode.set("upperValue", TextNode.valueOf(valStr));
      }
      return rangeNode;
    } else {
      // Text that fits none of the patterns is reported here and then kept whole as a text
      // lowerValue.
      importJob.addViolation(
          path, new DocumentViolation(DocumentViolationCode.RANGE_FULL_UNEXPECTED_FORMAT));
    }
    // if no pattern matches, store whole input as lower value
    rangeNode.set("lowerValue", TextNode.valueOf(value));
    return rangeNode;
  }

  /**
   * Empty or null text is dropped, so an unmatched optional regex group leaves the field out
   * instead of writing an empty string.
   */
  private void addValueAsTextNode(ObjectNode valueNode, String fieldName, String value) {
    if (StringUtils.isEmpty(value)) {
      return;
    }
    valueNode.set(fieldName, TextNode.valueOf(value));
  }

  /**
   * Returns IUCLID bound qualifiers returned as an array in JsonNode definition belonging to the key
   * boundQualifiersName. Sorted by length descending for better preference of e.g. "greater than"
   * instead of "greater"
   *
   * @param definition - JsonNode containing range qualifiers.
   * @param boundQualifiersName - the name of the bound qualifiers in the def.
   * @return The bound qualifiers sorted by length and joined with OR (|) in a regex-friendly way.
   */
  public static String getRangeBoundQualifiersRegex(
      JsonNode definition, String boundQualifiersName) {
    // Reads the named array in order, sorts it longest first, quotes each entry and joins them
    // with '|'. Java tries alternatives left to right, so for [">", ">="] the result \Q>=\E|\Q>\E
    // lets ">= 5" match the two-character qualifier; with ">" first, "=" would be left in front of
    // the number. Quoting keeps characters such as '.', '(' or '+' in qualifier text literal.
    List<JsonNode> list = new ArrayList<>();
    definition.get(boundQualifiersName).iterator().forEachRemaining(list::add);
    return list.stream()
        .map(JsonNode::textValue)
        .sorted(Comparator.comparing(String::length).reversed())
        .map(Pattern::quote) // especially for <=
        .collect(Collectors.joining("|"));
  }

  @Override
  public JsonNode importValue(
      ObjectNode parentNode,
      ObjectNode entryDef,
      String entryName,
      String entryPath,
      String entry) {
    JsonNode rNode;
    // halfBounded set to true selects the half-range rules; unlike importNode, the result is also
    // stored on the parent under entryName before being returned.
    if (entryDef.hasNonNull("halfBounded") && entryDef.get("halfBounded").asBoolean()) {
      rNode = importHalfRangeValue(entryDef, entryPath, entry);
    } else {
      rNode = importFullRangeValue(entryDef, entryPath, entry);
    }
    parentNode.set(entryName, rNode);
    return rNode;
  }

  public JsonNode importHalfRangeValue(JsonNode entryDef, String entryPath, String entry) {
    ObjectNode valueNode = om.createObjectNode();
    // leftoverVal holds the text still to be parsed. The qualifier group is anchored at the start
    // with no whitespace allowed before it, and leftoverVal only advances past it when a qualifier
    // was found; otherwise later patterns see the whole entry.
    String leftoverVal = entry;
    Matcher lqMatcher =
        Pattern.compile(
                "^(?<lq>"
                    + getRangeBoundQualifiersRegex(entryDef, "boundQualifiers")
                    + ")?\\s*(?<leftover>.*)?\\s*$",
                Pattern.DOTALL)
            .matcher(entry);
    if (!lqMatcher.matches()) {
      importJob.addViolation(
          entryPath, new DocumentViolation(DocumentViolationCode.RANGE_HALF_UNEXPECTED_FORMAT));
      valueNode.set("lowerValue", TextNode.valueOf(leftoverVal));
      return valueNode;
    }
    String lqStr = lqMatcher.group("lq");
    if (!StringUtils.isEmpty(lqStr)) {
      addValueAsTextNode(valueNode, "lowerQualifier", lqStr);
      leftoverVal = lqMatcher.group("leftover");
    }
    // Splits the rest into an optional leading number and whatever follows as unit text. With
    // boundQualifiers [">"], "> 5 mg" gives lowerQualifier ">", lowerValue 5.0 and unit text "mg";
    // "mg" alone gives no number and unit text "mg".
    Matcher lvMatcher = RANGE_LV_UNIT_PATTERN.matcher(leftoverVal);
    if (!lvMatcher.matches()) {
      importJob.addViolation(
          entryPath, new DocumentViolation(DocumentViolationCode.RANGE_HALF_UNEXPECTED_FORMAT));
      valueNode.set("lowerValue", TextNode.valueOf(leftoverVal));
      return valueNode;
    }
    // The scientific-notation flag is tested on the raw matched number before
    // checkDecimalSeparators, and only when a number was found.
    boolean isSNotation = false;
    String lvStr = lvMatcher.group("val");
    if (!StringUtils.isEmpty(lvStr)) {
      try {
        // remember whether the value is written in scientific notation
        isSNotation =
            PhraseGroupElemExt.SCIENTIFIC_NOTATION_FULL_PATTERN.matcher(lvStr).matches();
        lvStr = checkDecimalSeparators(entryPath, lvStr);
        valueNode.set("lowerValue", DoubleNode.valueOf(Double.parseDouble(lvStr)));
      } catch (NumberFormatException ex) {
        importJob.addViolation(
            entryPath, new DocumentViolation(DocumentViolationCode.RANGE_VALUE_INVALID));
        valueNode.set("lowerValue", TextNode.valueOf(lvStr));
      }
    }
    String unitStr = lvMatcher.group("unit");
    // Unit text is only imported when the definition names a unit phrase group; otherwise it is
    // not stored, and the node may end up empty.
    if (entryDef.hasNonNull("unitPhrasegroup") && StringUtils.isNotEmpty(unitStr)) {
      Set<PhraseGroupElem> unitPhrases =
          this.phrases.get(entryDef.get("unitPhrasegroup").asText());
      // The merge is only tried when the group has at least one phrase flagged as starting with a
      // scientific-notation value and the parsed number itself matched the scientific-notation
      // pattern.
      boolean phrasesWithSNotation = unitPhrases.stream().anyMatch(p -> p.getIip().isStartsWithScientifcNotationValue());
      // check if there is a phrase ranked higher with scientific notation
      if (phrasesWithSNotation && isSNotation) {
        // Both candidate strings are matched against the same phrase set with the picklist
        // importer's minimum match amount. Ties go to the merged form: if "1E3 cells" and "cells"
        // each match two phrases, the unit becomes "1E3 cells" and lowerValue is removed, so the
        // number is not stored twice.
        String mergedStr = lvStr + " " + unitStr;
        Set<PhraseGroupElem> matchedPhrasesWithSNotation =
            PicklistMatchUtil.matchValues(
                this.mappings, unitPhrases, mergedStr, this.plImporter.getMinMatchAmount());
        Set<PhraseGroupElem> matchedPhrasesWithoutSNotation =
            PicklistMatchUtil.matchValues(
                this.mappings, unitPhrases, unitStr, this.plImporter.getMinMatchAmount());
        // check if the unit phrase with scientific notation has same or more than without
        if (matchedPhrasesWithSNotation.size() >= matchedPhrasesWithoutSNotation.size()) {
          unitStr = mergedStr;
          valueNode.remove("lowerValue");
        }
      }
      valueNode.set("unit", this.plImporter.importPicklistValue(entryDef, entryPath, unitStr));
    }
    // Nothing was extracted, for example text with no qualifier, no number and no unit phrase
    // group. This is reported, and the original entry is kept as a text lowerValue.
    if (valueNode.isEmpty()) {
      importJob.addViolation(
          entryPath, new DocumentViolation(DocumentViolationCode.RANGE_HALF_UNEXPECTED_FORMAT));
      valueNode.set("lowerValue", TextNode.valueOf(entry));
    }
    return valueNode;
  }

  /**
   * Parses free text as lower qualifier, lower number, upper qualifier, upper number and unit,
   * each step consuming from the front. With lower [">="] and upper ["<="], ">= 1 <= 10 mg" gives
   * lowerQualifier ">=", lowerValue 1.0, upperQualifier "<=", upperValue 10.0 and unit text "mg";
   * "1 10 mg" gives the same values without qualifiers.
   */
  public JsonNode importFullRangeValue(JsonNode entryDef, String entryPath, String entry) {
    // add the optional lower qualifier
    Matcher lqMatcher =
        Pattern.compile(
                "^(?<lq>"
                    + getRangeBoundQualifiersRegex(entryDef, "lowerBoundQualifiers")
                    + ")?\\s*(?<leftover>.*)?\\s*$",
                Pattern.DOTALL)
            .matcher(entry);
    ObjectNode valueNode = om.createObjectNode();
    String leftoverVal = entry;
    if (!lqMatcher.matches()) {
      importJob.addViolation(
          entryPath, new DocumentViolation(DocumentViolationCode.RANGE_FULL_UNEXPECTED_FORMAT));
      valueNode.set("lowerValue", TextNode.valueOf(leftoverVal));
      return valueNode;
    }
    // As in the half range, the qualifier must start the entry; without one, the whole entry is
    // passed on.
    String lqStr = lqMatcher.group("lq");
    if (!StringUtils.isEmpty(lqStr)) {
      addValueAsTextNode(valueNode, "lowerQualifier", lqStr);
      leftoverVal = lqMatcher.group("leftover");
    }
    // add the optional lower value
    Matcher lvMatcher = RANGE_LV_LEFTOVER_PATTERN.matcher(leftoverVal);
    if (!lvMatcher.matches()) {
      importJob.addViolation(
          entryPath, new DocumentViolation(DocumentViolationCode.RANGE_FULL_UNEXPECTED_FORMAT));
      valueNode.set("lowerValue", TextNode.valueOf(leftoverVal));
    }
    boolean isLowerSNotation = false;
    String lvStr = lvMatcher.group("val");
    if (!StringUtils.isEmpty(lvStr)) {
      try {
        isLowerSNotation =
            PhraseGroupElemExt.SCIENTIFIC_NOTATION_FULL_PATTERN.matcher(lvStr).matches();
        lvStr = checkDecimalSeparators(entryPath, lvStr);
        valueNode.set("lowerValue", DoubleNode.valueOf(Double.parseDouble(lvStr)));
      } catch (NumberFormatException ex) {
        importJob.addViolation(
            entryPath, new DocumentViolation(DocumentViolationCode.RANGE_VALUE_INVALID));
        valueNode.set("lowerValue", TextNode.valueOf(lvStr));
      }
      // The remainder only advances when a number was found, so an entry without a lower number
      // reaches upper-qualifier parsing unchanged.
      leftoverVal = lvMatcher.group("leftover");
    }
    // add the optional upper qualifier
    Matcher uqMatcher =
        Pattern.compile(
                "^(?<uq>"
                    + getRangeBoundQualifiersRegex(entryDef, "upperBoundQualifiers")
                    + ")?\\s*(?<leftover>.*)?\\s*$",
                Pattern.DOTALL)
            .matcher(leftoverVal);
    if (!uqMatcher.matches()) {
      importJob.addViolation(
          entryPath, new DocumentViolation(DocumentViolationCode.RANGE_FULL_UNEXPECTED_FORMAT));
      valueNode.set("upperValue", TextNode.valueOf(leftoverVal));
      return valueNode;
    }
    // A recognised upper qualifier is stored and cut off; otherwise the remainder goes straight to
    // the upper-value pattern.
    String uqStr = uqMatcher.group("uq");
    if (!StringUtils.isEmpty(uqStr)) {
      addValueAsTextNode(valueNode, "upperQualifier", uqStr);
      leftoverVal = uqMatcher.group("leftover");
    }
    // add the optional upper value and the optional unit
    Matcher uvMatcher = RANGE_UV_UNIT_PATTERN.matcher(leftoverVal);
    if (!uvMatcher.matches()) {
      importJob.addViolation(
          entryPath, new DocumentViolation(DocumentViolationCode.RANGE_FULL_UNEXPECTED_FORMAT));
      valueNode.set("upperValue", TextNode.valueOf(leftoverVal));
      return valueNode;
    }
    boolean isUpperSNotation = false;
    // The 'u' prefix is only consumed together with a number, so text such as "units" stays whole
    // as unit text.
    String uvStr = uvMatcher.group("val");
    if (!StringUtils.isEmpty(uvStr)) {
      try {
        isUpperSNotation =
            PhraseGroupElemExt.SCIENTIFIC_NOTATION_FULL_PATTERN.matcher(uvStr).matches();
        uvStr = checkDecimalSeparators(entryPath, uvStr);
        valueNode.set("upperValue", DoubleNode.valueOf(Double.parseDouble(uvStr)));
      } catch (NumberFormatException ex) {
        importJob.addViolation(
            entryPath, new DocumentViolation(DocumentViolationCode.RANGE_VALUE_INVALID));
        valueNode.set("upperValue", TextNode.valueOf(uvStr));
      }
    }
    String unitStr = uvMatcher.group("unit");
    if (entryDef.get("unitPhrasegroup") != null && StringUtils.isNotEmpty(unitStr)) {
      Set<PhraseGroupElem> unitPhrases =
          this.phrases.get(entryDef.get("unitPhrasegroup").asText());
      // && binds tighter than ||, so an upper number in scientific notation always qualifies. A
      // lower one qualifies only when no upper qualifier or upper value was found, that is, when
      // the lower number is the one right before the unit text.
      boolean prevValWithSNotation = 
          isUpperSNotation || 
          isLowerSNotation && 
          !valueNode.has("upperQualifier") && 
          !valueNode.has("upperValue");
      boolean phrasesWithSNotation = unitPhrases.stream().anyMatch(p -> p.getIip().isStartsWithScientifcNotationValue());
      // check if there is a phrase ranked higher with scientific notation
      if (phrasesWithSNotation && prevValWithSNotation) {
        // The merged candidate uses whichever number sits next to the unit, and if it wins, that
        // upper or lower value is removed. For example, "1 2E3 cells" tries "2E3 cells" and may
        // drop upperValue while keeping lowerValue 1.0.
        String mergedStr = (isUpperSNotation ? uvStr : lvStr) + " " + unitStr;
        Set<PhraseGroupElem> matchedPhrasesWithSNotation =
            PicklistMatchUtil.matchValues(
                this.mappings, unitPhrases, mergedStr, this.plImporter.getMinMatchAmount());
        Set<PhraseGroupElem> matchedPhrasesWithoutSNotation =
            PicklistMatchUtil.matchValues(
                this.mappings, unitPhrases, unitStr, this.plImporter.getMinMatchAmount());
        // check if the unit phrase with scientific notation has same or more than without
        if (matchedPhrasesWithSNotation.size() >= matchedPhrasesWithoutSNotation.size()) {
          unitStr = mergedStr;
          valueNode.remove(isUpperSNotation ? "upperValue" : "lowerValue");
        }
      }
      valueNode.set("unit", this.plImporter.importPicklistValue(entryDef, entryPath, unitStr));
    }
    // check if the bounds are ordered properly
    if (valueNode.has("lowerValue")
        && valueNode.get("lowerValue").isDouble()
        && valueNode.has("upperValue")
        && valueNode.get("upperValue").isDouble()
        && valueNode.get("lowerValue").asDouble() > valueNode.get("upperValue").asDouble()) {
      // Same ordering rule as validateFullRange. It runs after unit merging, so a number moved
      // into the unit is no longer compared.
      importJob.addViolation(
          entryPath, new DocumentViolation(DocumentViolationCode.RANGE_LV_UP_MISMATCH));
    }
    // Reached when nothing parsed, for example blank input or unit text without a unit phrase
    // group; the entry is then kept as a text lowerValue with a violation.
    if (valueNode.isEmpty()) {
      importJob.addViolation(
          entryPath, new DocumentViolation(DocumentViolationCode.RANGE_FULL_UNEXPECTED_FORMAT));
      valueNode.set("lowerValue", TextNode.valueOf(entry));
    }
    return valueNode;
  }
}
