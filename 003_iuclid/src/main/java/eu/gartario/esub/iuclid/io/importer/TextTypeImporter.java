/*
 * Checks text entries against the definition's maxLength and reports overlong text as a violation
 * without truncating it. For single-line plain-text fields, line breaks are removed before the
 * length is measured.
 */
package eu.gartario.esub.iuclid.io.importer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import eu.gartario.esub.iuclid.client.entities.IuclidItemType;
import eu.gartario.esub.iuclid.ext.DocumentViolation;
import eu.gartario.esub.iuclid.ext.DocumentViolationCode;
import eu.gartario.esub.iuclid.io.ImportJob;

public class TextTypeImporter extends AbstractTypeImporter {
	public static final String CFG_TEXT_NORMALIZE_NEWLINE = "text.normalize.newline";
	
	public TextTypeImporter(ImportJob importJob) {
		super(importJob);
	}	

	@Override
	public boolean isImportingType(String entryType) {
		return IuclidItemType.Text.is(entryType);
	}
	
	@Override
	public JsonNode importNode(ObjectNode parentNode, ObjectNode entryDef, String entryName, String entryPath, JsonNode entryNode) {
		if (entryDef.hasNonNull("maxLength")) {
			// -1 stays if reading the limit throws, which turns off the length check below.
			int maxLength = -1;
			try {
				maxLength = entryDef.get("maxLength").asInt();					
			} catch (Exception ex) {
				importJob.addViolation(entryPath, new DocumentViolation(DocumentViolationCode.TEXT_MAXLENGTH_DEFINITION));					
			}

			// single-line plain text fields get their line breaks removed
			if (Boolean.parseBoolean(System.getProperty(CFG_TEXT_NORMALIZE_NEWLINE, "true"))
					&& maxLength == 255 
					&& entryDef.hasNonNull("mimeType") 
					&& entryDef.get("mimeType").asText().equals("text/plain")) {
				// Applies only when the text.normalize.newline property is unset or true,
				// maxLength is exactly 255 and mimeType is text/plain. Breaks are deleted rather
				// than replaced, so "a\r\nb" becomes "ab".
				entryNode = new TextNode(entryNode.asText().replace("\r", "").replace("\n", ""));
			}

			// Length is counted in UTF-16 chars after normalisation. A maxLength of 0 or below
			// skips the check, and the limit is passed as the violation's argument.
			if (maxLength > 0 && entryNode.asText().length() > maxLength) {
				importJob.addViolation(entryPath, new DocumentViolation(DocumentViolationCode.TEXT_MAXLENGTH, String.valueOf(maxLength)));					
			}
		}

		return entryNode;
	}
}
