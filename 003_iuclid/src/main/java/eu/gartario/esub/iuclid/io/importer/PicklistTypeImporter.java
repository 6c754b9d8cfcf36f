/*
 * Maps picklist input onto the phrase codes of one phrase group and builds objects whose fields
 * are "code", "other", "decode" and "remarks". Each problem is recorded as a violation on the
 * import job at the entry's path. Structured JSON input goes through importNode and
 * validatePicklistEntry. Text cells go through importValue and importPicklistValue, where the cell
 * is split on metaSeparator and a "remarks:" part attaches to the value before it. Both paths end
 * in importPicklistValueEntry, which scores the text against phrases via PicklistMatchUtil and
 * falls back to open phrases, numeric codes or a plain decode. For multi-valued fields, violations
 * on indexed child paths are aggregated under the parent path after every child has been
 * processed.
 */
package eu.gartario.esub.iuclid.io.importer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import eu.gartario.esub.iuclid.client.entities.IuclidItemType;
import eu.gartario.esub.iuclid.client.entities.phrases.PhraseGroupElem;
import eu.gartario.esub.iuclid.client.entities.phrases.PhraseGroupMapping;
import eu.gartario.esub.iuclid.definition.util.DefinitionJsonUtil;
import eu.gartario.esub.iuclid.ext.DocumentViolation;
import eu.gartario.esub.iuclid.ext.DocumentViolationCode;
import eu.gartario.esub.iuclid.ext.DocumentViolationSeverity;
import eu.gartario.esub.iuclid.io.ImportJob;
import eu.gartario.esub.iuclid.io.util.PicklistMatchUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class PicklistTypeImporter extends AbstractTypeImporter {
	/**
	 * Matches phrase text that is only "other:" or "Other:" with optional surrounding whitespace.
	 * When several open phrases exist, this picks the default one.
	 */
	public final static Pattern PICKLIST_DEFAULT_OTHER_PATTERN = Pattern.compile("^\\s*[Oo]ther:\\s*$", Pattern.DOTALL);
	public final static String PICKLIST_REMARKS_PREFIX = "remarks:";
	/**
	 * The prefix is case-sensitive and must start the part, with no leading whitespace. Group r
	 * keeps everything after it, including newlines, so "remarks: x" yields " x" with its leading
	 * space.
	 */
	public final static Pattern PICKLIST_REMARKS_PATTERN = Pattern.compile("^remarks:(?<r>.*)$", Pattern.DOTALL);
	public final static int PICKLIST_OTHER_MAXLENGTH = 255;
	public final static int PICKLIST_MIN_MATCH_AMOUNT = 3;

	private final List<PhraseGroupMapping> mappings;
	private final Map<String, Set<PhraseGroupElem>> phrases;
	private final char metaSeparator;
	private final Map<String, Object> processingHints;
	private final int minMatchAmount;
	private final ObjectMapper om = new ObjectMapper();

	public PicklistTypeImporter(ImportJob importJob, List<PhraseGroupMapping> mappings, Map<String, Set<PhraseGroupElem>> phrases, char metaSeparator, Map<String, Object> processingHints) {
		super(importJob);
		this.phrases = phrases;
		this.mappings = mappings;
		this.metaSeparator = metaSeparator;
		this.processingHints = processingHints;
		// A hint under this key must be an Integer, or the cast throws; without the hint the
		// default of 3 is used.
		this.minMatchAmount = processingHints.containsKey("PICKLIST_MIN_MATCH_AMOUNT")
				? (Integer) processingHints.get("PICKLIST_MIN_MATCH_AMOUNT")
				: PICKLIST_MIN_MATCH_AMOUNT;
	}

	@Override
	public boolean isImportingType(String entryType) {
		return IuclidItemType.Picklist.is(entryType);
	}

	@Override
	public JsonNode importNode(ObjectNode parentNode, ObjectNode entryDef, String entryName, String entryPath,
			JsonNode entryNode) {
		String phraseGroupCode = entryDef.hasNonNull("phrasegroup")
				? entryDef.get("phrasegroup").asText()
				: entryDef.get("unitPhrasegroup").asText();

		boolean isMultiple = DefinitionJsonUtil.isMultiple(entryDef);

		// An array is only accepted for a multiple field; otherwise one violation is recorded and
		// the array is returned unchanged.
		if (entryNode.isArray()) {
			if (!isMultiple) {
				importJob.addViolation(entryPath,
						new DocumentViolation(DocumentViolationCode.PICKLIST_NO_MULTIPLE));
				return entryNode;
			}

			ArrayNode multiPicklistNodes = entryDef.arrayNode();
			Iterator<JsonNode> fieldNodeIter = entryNode.iterator();
			int childIdx = 0;
			List<String> childFieldPaths = new ArrayList<>();
			while (fieldNodeIter.hasNext()) {
				JsonNode childFieldNode = fieldNodeIter.next();
				// Each element gets its own indexed path, so violations land on element 0, 1, 2
				// and so on.
				String childFieldPath = DefinitionJsonUtil.addPathIndex(entryPath, childIdx);
				childFieldPaths.add(childFieldPath);

				multiPicklistNodes.add(validatePicklistEntry(entryDef, childFieldNode, childFieldPath));
				childIdx++;
			}

			// Aggregation runs only after the loop, so it folds in the violations of every element
			// into the parent path.
			for(String childFieldPath : childFieldPaths) {
				importJob.getExtension().getViolations().aggregate(entryPath, childFieldPath);
			}

			return multiPicklistNodes;
		}

		// A lone value on a multiple field is treated as element 0, so its violations use the same
		// indexed path an array element would, and the result is wrapped in a one-element array.
		if (isMultiple && !DefinitionJsonUtil.isIndexedPath(entryPath)) {
			entryPath = DefinitionJsonUtil.addPathIndex(entryPath, 0);
		}

		entryNode = validatePicklistEntry(entryDef, entryNode, entryPath);

		if (isMultiple) {
			ArrayNode multiPicklistNodes = entryDef.arrayNode();
			multiPicklistNodes.add(entryNode);
			return multiPicklistNodes;
		}

		return entryNode;
	}

	/**
	 * A missing or null "value" is resolved as the empty string. Remarks are copied only when the
	 * definition's "remarks" flag is true; too-long remarks are reported but still stored.
	 */
	private JsonNode validatePicklistEntry(ObjectNode entryDef, JsonNode entryNode, String entryPath) {
		String phraseGroupCode = entryDef.hasNonNull("phrasegroup")
				? entryDef.get("phrasegroup").asText()
				: entryDef.get("unitPhrasegroup").asText();
		String value = entryNode.hasNonNull("value") ? entryNode.get("value").asText()
				: "";

		ObjectNode picklistNode = importPicklistValueEntry(phraseGroupCode, entryPath, value);

		boolean hasRemarks = entryDef.get("remarks") != null && entryDef.get("remarks").asBoolean();

		if(hasRemarks && entryNode.hasNonNull("remarks")) {
			String remarks = entryNode.get("remarks").asText();
			int remarksMaxLength = entryDef.hasNonNull("remarksMaxLength")
					? entryDef.get("remarksMaxLength").asInt()
					: Integer.MAX_VALUE;

			if(remarks.length() > remarksMaxLength) {
				importJob.addViolation(entryPath, new DocumentViolation(
						DocumentViolationCode.PICKLIST_REMARKS_MAXLENGTH, String.valueOf(remarksMaxLength)));
			}
			picklistNode.set("remarks", picklistNode.textNode(remarks));
		}

		return picklistNode;
	}

	@Override
	public JsonNode importValue(ObjectNode parentNode, ObjectNode entryDef, String entryName, String entryPath,
			String entry) {
		JsonNode plNode = importPicklistValue(entryDef, entryPath, entry);
		parentNode.set(entryName, plNode);
		return plNode;
	}

	/**
	 * Multiple fields return an array, single fields return one object. With ';' as separator and
	 * parts [A, remarks: x, B], a multiple field gives A at index 0 carrying remarks " x" and B at
	 * index 1.
	 */
	public JsonNode importPicklistValue(JsonNode entryDef, String entryPath, String entry) {
		String[] values = splitCellValue(entry, metaSeparator);

		String phrasegroup = entryDef.hasNonNull("phrasegroup")
				? entryDef.get("phrasegroup").asText()
				: entryDef.get("unitPhrasegroup").asText();
		boolean hasRemarks = entryDef.get("remarks") != null && entryDef.get("remarks").asBoolean();

		if (DefinitionJsonUtil.isMultiple(entryDef)) {
			ArrayNode results = om.createArrayNode();
			ObjectNode lastPicklistEntry = null;
			int childIdx = 0;
			List<String> childEntryPaths = new ArrayList<>();
			// childEntryPath always names the next unused index, while lastEntryPath names the
			// last value built, so remark violations go to the value they belong to. After the
			// loop childEntryPaths holds one path more than there are results.
			String childEntryPath = DefinitionJsonUtil.addPathIndex(entryPath, childIdx);
			String lastEntryPath = childEntryPath;
			childEntryPaths.add(childEntryPath);

			for (String pvalue : values) {
				if (isPicklistRemarks(pvalue)) {
					if(!hasRemarks) {
						importJob.addViolation(lastEntryPath,
								new DocumentViolation(DocumentViolationCode.PICKLIST_NO_REMARKS, pvalue));
					}

					// A remarks part with no preceding value cannot be attached, so the whole
					// cell, joined with ";", is returned as a decode.
					if (lastPicklistEntry == null) {
						importJob.addViolation(childEntryPath,
								new DocumentViolation(DocumentViolationCode.PICKLIST_FORMAT_UNEXPECTED, "<value>\""
										+ metaSeparator + "remarks: <remarks>"));
						return buildDecodeNode(String.join(";", values));
					}

					// A later remarks part on the same value replaces an earlier one.
					lastPicklistEntry.set("remarks", TextNode.valueOf(getPicklistRemarks(entryDef, lastEntryPath, pvalue)));
				} else {
					lastPicklistEntry = importPicklistValueEntry(phrasegroup, childEntryPath, pvalue);
					lastEntryPath = childEntryPath;
					results.add(lastPicklistEntry);

					childIdx++;
					childEntryPath = DefinitionJsonUtil.addPathIndex(entryPath, childIdx);
					childEntryPaths.add(childEntryPath);
				}
			}

			for(String childFieldPath : childEntryPaths) {
				importJob.getExtension().getViolations().aggregate(entryPath, childFieldPath);
			}

			return results;
		} else {
			// Only the first part is resolved as the value. A second part is stored as remarks
			// only if it is the sole extra part and has the remarks prefix; the missing remarks
			// flag is reported, but it does not stop storing.
			ObjectNode picklistEntry = importPicklistValueEntry(phrasegroup, entryPath, values[0]);

			if(values.length > 1) {
				if(!hasRemarks) {
					importJob.addViolation(entryPath,
							new DocumentViolation(DocumentViolationCode.PICKLIST_NO_REMARKS, String.join(";", values)));
				}

				if (values.length > 2 || !isPicklistRemarks(values[1])) {
					importJob.addViolation(entryPath,
							new DocumentViolation(DocumentViolationCode.PICKLIST_FORMAT_UNEXPECTED, "<value>\""
									+ metaSeparator + "remarks: <remarks>"));
				} else {
					picklistEntry.set("remarks", TextNode.valueOf(getPicklistRemarks(entryDef, entryPath, values[1])));
				}
			}

			return picklistEntry;
		}
	}

	/**
	 * The group code must be a key of phrases, since the group is streamed without a null check.
	 * The entry is trimmed first, so an entry of only spaces becomes the empty string.
	 */
	public ObjectNode importPicklistValueEntry(String phraseGroupCode, String entryPath, String entry) {
		entry = entry.trim();

		Set<PhraseGroupElem> phraseGroup = phrases.get(phraseGroupCode);
		ObjectNode picklistEntry = om.createObjectNode();

		Set<PhraseGroupElem> matchedPhrases = PicklistMatchUtil.matchValues(mappings, phraseGroup,
				entry, minMatchAmount);

		// Open phrases are the non-obsolete, selectable phrases that accept free text. They are
		// the fallback targets for both ambiguous and unmatched input.
		Set<PhraseGroupElem> openPhrases = phraseGroup.stream().filter(ph -> {
			return !ph.isObsolete() && ph.isSelectable() && ph.getPhrase().isOpen();
		}).collect(Collectors.toSet());

		boolean hasMatched = !matchedPhrases.isEmpty();

		if (hasMatched) {
			PhraseGroupElem phrase = null;

			// If only obsolete phrases matched, one is still used, namely whichever the set's
			// iterator yields first, and the obsolete violation is kept.
			if (matchedPhrases.stream().allMatch(PhraseGroupElem::isObsolete)) {
				importJob.addViolation(entryPath,
						new DocumentViolation(DocumentViolationCode.PICKLIST_VALUE_OBSOLETE, phraseGroupCode));
				phrase = matchedPhrases.iterator().next();
			} else if (matchedPhrases.stream().filter(pg -> !pg.isObsolete()).count() > 1) {
				String possibleCodes = matchedPhrases.stream().filter(ph -> {
					return !ph.isObsolete();
				}).map(p -> p.getPhrase().getCode()).collect(Collectors.joining(", "));

				DocumentViolation violation = new DocumentViolation(DocumentViolationCode.PICKLIST_VALUE_AMBIGUOUS,
						phraseGroupCode);
				importJob.addViolation(entryPath, violation);

				if(openPhrases.isEmpty()) {
					picklistEntry.put("decode", entry); /* return picklist value as decode */
					return picklistEntry;
				} else {
					violation.setSeverity(DocumentViolationSeverity.WARNING);
					phrase = openPhrases.stream()
							.filter(ph -> !ph.isObsolete() && ph.isSelectable())
							.findFirst().get();
				}

			} else {
				// Reached when exactly one non-obsolete phrase matched, possibly alongside
				// obsolete ones; that phrase is used.
				phrase = matchedPhrases.stream().filter(ph -> !ph.isObsolete()).findFirst().get();
			}

			importOtherPicklistValueEntry(picklistEntry, phrase, entryPath, entry);
		} else if(!openPhrases.isEmpty()) {
			// When exactly one open phrase exists, it is used whether or not it matches the
			// "other:" pattern. When several exist, the ambiguity is reported: as an error if none
			// matches the pattern, as a warning if one does.
			Optional<PhraseGroupElem> defaultOtherPhrase = openPhrases.stream()
					.filter(p -> !p.isObsolete() && p.isSelectable() && p.getPhrase().isOpen()
					&& PICKLIST_DEFAULT_OTHER_PATTERN.matcher(p.getPhrase().getText()).matches())
					.findFirst();

			if(openPhrases.size() == 1) {
				defaultOtherPhrase = openPhrases.stream().findFirst();
			} else if(openPhrases.size() > 1) {
				// Texts are wrapped and sorted case-insensitively, so open phrases "b" and "A" are
				// listed as "[<A>, <b>]".
				String openPhrasesDesc =
						"[" +
						openPhrases.stream()
								.map(p -> "<"+ p.getPhrase().getText() +">")
								.sorted(Comparator.nullsFirst(String::compareToIgnoreCase))
								.collect(Collectors.joining(", ")) +
						"]";

				DocumentViolationSeverity ambiguousSeverity = (defaultOtherPhrase.isEmpty())
						? DocumentViolationSeverity.ERROR
						: DocumentViolationSeverity.WARNING;

				importJob.addViolation(entryPath,
						new DocumentViolation(ambiguousSeverity, DocumentViolationCode.PICKLIST_OTHER_AMBIGUOUS,
								openPhrasesDesc));
			}

			if(defaultOtherPhrase.isEmpty()) {
				picklistEntry.put("decode", entry); /* return picklist value as decode */
			} else {
				// The helper may strip the phrase text from "other", but the lines after it
				// overwrite "code" with the same value and "other" with the full trimmed entry.
				importOtherPicklistValueEntry(picklistEntry, defaultOtherPhrase.get(), entryPath, entry);
				picklistEntry.put("code", defaultOtherPhrase.get().getPhrase().getCode());
				picklistEntry.put("other", entry);

				// Reported here only when the helper did not already report it for the shorter text.
				String defaultOtherText = defaultOtherPhrase.get().getPhrase().getText();
				// Example with phrase text "other:" and a 258-character entry that starts with it:
				// the helper checked 252 characters and stayed silent, but 258 characters are
				// stored, so the violation is added here.
				if (entry.length() > PICKLIST_OTHER_MAXLENGTH && entry.startsWith(defaultOtherText)
						&& entry.length() - defaultOtherText.length() <= PICKLIST_OTHER_MAXLENGTH) {
					importJob.addViolation(entryPath, new DocumentViolation(
							DocumentViolationCode.PICKLIST_OTHER_MAXLENGTH, String.valueOf(PICKLIST_OTHER_MAXLENGTH)));
				}
			}
		} else {
			// With no match and no open phrase, text that parses as an int is stored as "code".
			// Anything else, including an empty entry, becomes "decode" with a warning, so "12"
			// gives code "12" and "abc" gives decode "abc".
			importJob.addViolation(entryPath,
					new DocumentViolation(DocumentViolationCode.PICKLIST_VALUE_NO_MATCHES, phraseGroupCode));

			try {
				Integer.parseInt(entry); /* check if entry value may be a numeric code */
				picklistEntry.put("code", entry);
			} catch (NumberFormatException ex) {
				importJob.addViolation(entryPath,
						new DocumentViolation(DocumentViolationSeverity.WARNING,
								DocumentViolationCode.PICKLIST_VALUE_NO_CODE));
				picklistEntry.put("decode", entry);
			}
		}

		return picklistEntry;
	}

	/**
	 * Always sets "code". For an open phrase, the phrase text is cut from the front of the entry
	 * when present, so text "other:" with entry "other: foo" stores other " foo". An empty
	 * remainder stores no "other", and a remainder over 255 characters is reported but still
	 * stored.
	 */
	private void importOtherPicklistValueEntry(ObjectNode picklistEntry, PhraseGroupElem phrase, String entryPath,
			String entry) {
		picklistEntry.put("code", phrase.getPhrase().getCode());

		if (phrase.getPhrase().isOpen()) {
			String otherVal = entry;
			if (entry.startsWith(phrase.getPhrase().getText())) {
				otherVal = entry.substring(phrase.getPhrase().getText().length());
			}

			if (!otherVal.isEmpty()) {
				if (otherVal.length() > PICKLIST_OTHER_MAXLENGTH) {
					importJob.addViolation(entryPath, new DocumentViolation(
							DocumentViolationCode.PICKLIST_OTHER_MAXLENGTH, String.valueOf(PICKLIST_OTHER_MAXLENGTH)));
				}

				picklistEntry.put("other", otherVal);
			}
		}
	}

	private boolean isPicklistRemarks(String value) {
		return PICKLIST_REMARKS_PATTERN.matcher(value).matches();
	}

	/**
	 * Returns the text after "remarks:" and reports it when it exceeds remarksMaxLength, keeping
	 * it anyway. Text without the prefix is reported and returned as it is.
	 */
	private String getPicklistRemarks(JsonNode definition, String entryPath, String value) {
		Matcher remarksMatcher = PICKLIST_REMARKS_PATTERN.matcher(value);

		if(!remarksMatcher.matches()) {
			importJob.addViolation(entryPath,
					new DocumentViolation(DocumentViolationCode.PICKLIST_REMARKS_VALUE_UNEXPECTED));
			return value;
		} else {
			String remarks = remarksMatcher.group("r");

			if(definition.get("remarksMaxLength") != null && remarks.length() > definition.get("remarksMaxLength").asInt()) {
				importJob.addViolation(entryPath,
						new DocumentViolation(DocumentViolationCode.PICKLIST_REMARKS_MAXLENGTH, definition.get("remarksMaxLength").asText()));
			}

			return remarks;
		}
	}

	private ObjectNode buildDecodeNode(String decode) {
		ObjectNode plDecodeNode = om.createObjectNode();
		plDecodeNode.set("decode", TextNode.valueOf(decode));
		return plDecodeNode;
	}

	public char getMetaSeparator() {
		return metaSeparator;
	}

	/**
	 * Read by QuantityTypeImporter so unit matching uses the same threshold as picklists.
	 */
	public int getMinMatchAmount() {
		return minMatchAmount;
	}
}
