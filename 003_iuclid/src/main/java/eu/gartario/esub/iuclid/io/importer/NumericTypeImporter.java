/*
 * Imports numeric entries. The value text passes a decimal-separator check, is parsed as a double,
 * is checked against the definition's numericType and its optional min and max, and is returned as
 * a DoubleNode. Problems are recorded as violations on the job at the entry path. Parse and type
 * errors return the original node, while min and max breaches still return the parsed value.
 */
package eu.gartario.esub.iuclid.io.importer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import eu.gartario.esub.iuclid.client.entities.IuclidItemType;
import eu.gartario.esub.iuclid.ext.DocumentViolation;
import eu.gartario.esub.iuclid.ext.DocumentViolationCode;
import eu.gartario.esub.iuclid.io.ImportJob;

public class NumericTypeImporter extends AbstractTypeImporter {

	/**
	 * The named group val matches a signed number with an optional fraction, separated by a dot or
	 * a comma, and an optional exponent, for example "-1,5e3".
	 */
	public static final String NUMERIC_VALUE_REGEX = "(?<val>[+\\-]?([0-9]*[.,])?[0-9]+([eE][+\\-]?[0-9]+)?)";

	public static final String NUMERIC_INTEGER = "INTEGER";
	public static final String NUMERIC_DOUBLE = "DOUBLE";

	public NumericTypeImporter(final ImportJob importJob) {
		super(importJob);
	}

	@Override
	public boolean isImportingType(final String entryType) {
		return IuclidItemType.Numeric.is(entryType);
	}

	@Override
	public JsonNode importNode(final ObjectNode parentNode, final ObjectNode entryDef, final String entryName,
			final String entryPath, final JsonNode entryNode) {
		// Stays DOUBLE when the definition's type is missing or not numeric.
		String numericType = NUMERIC_DOUBLE;
		if (entryDef.hasNonNull("type") && IuclidItemType.Numeric.is(entryDef.get("type").asText())) {
			try {
				// When the definition has no numericType field, get returns null, asText then
				// throws, and the entry is reported as a bad numeric type definition.
				numericType = entryDef.get("numericType").asText();
			} catch (final Exception ex) {
				importJob.addViolation(entryPath, new DocumentViolation(DocumentViolationCode.NUMERIC_TYPE_DEFINITION));
				return entryNode;
			}
		}

		String fieldValue = entryNode.asText();
		fieldValue = checkDecimalSeparators(entryPath, fieldValue);
		// A null from checkDecimalSeparators stops the import and returns the original node
		// unchanged.
		if (fieldValue == null) {
			return entryNode;
		}

		DoubleNode node;

		try {
			final double doubleVal = Double.parseDouble(fieldValue);
			// integer fields must not carry a fractional part
			if (NUMERIC_INTEGER.equalsIgnoreCase(numericType) && (int) doubleVal != doubleVal) {
				// Example: "2.5" with INTEGER gives (int) 2.5 = 2, which differs from 2.5, so the
				// entry is reported and left as is; "3.0" passes and is stored as 3.0.
				importJob.addViolation(entryPath,
						new DocumentViolation(DocumentViolationCode.NUMERIC_TYPE_UNEXPECTED, numericType));
				return entryNode;
			} else {
				node = DoubleNode.valueOf(doubleVal);
			}
		} catch (final NumberFormatException ex) {
			// Text that Double.parseDouble rejects, such as "abc", is reported under the same code
			// as a fractional integer.
			importJob.addViolation(entryPath,
					new DocumentViolation(DocumentViolationCode.NUMERIC_TYPE_UNEXPECTED, numericType));
			return entryNode;
		}

		if (entryDef.hasNonNull("min")) {
			final double min = entryDef.get("min").asDouble();
			// INTEGER fields compare intValue and DOUBLE fields compare the full value. A breach
			// is only recorded, and the parsed node is still returned.
			if ((NUMERIC_INTEGER.equalsIgnoreCase(numericType) ? node.intValue() : node.doubleValue()) < min) {
				importJob.addViolation(entryPath,
						new DocumentViolation(DocumentViolationCode.NUMERIC_MIN, String.valueOf(min)));
			}
		}
		if (entryDef.hasNonNull("max")) {
			final double max = entryDef.get("max").asDouble();
			if ((NUMERIC_INTEGER.equalsIgnoreCase(numericType) ? node.intValue() : node.doubleValue()) > max) {
				importJob.addViolation(entryPath,
						new DocumentViolation(DocumentViolationCode.NUMERIC_MAX, String.valueOf(max)));
			}
		}

		return node;
	}

}
