/*
 * An immutable attribute and value pair for searches, with the value trimmed and, if asked for,
 * given a trailing "*" wildcard.
 */
package eu.gartario.esub.iuclid.client;

import org.apache.commons.lang3.StringUtils;

public class IuclidSearchAttribute {

	private final String attribute;
	private final String value;

	public IuclidSearchAttribute(String attribute, String value) {
		this(attribute, value, false);
	}

	public IuclidSearchAttribute(String attribute, String value, boolean addPostfixWildcard) {
		this.attribute = attribute;
		// A null or empty value becomes "", so with the wildcard flag set it ends up as "*".
		value = (StringUtils.isEmpty(value)) ? "" : value.trim();
		if (addPostfixWildcard){
			boolean quoted = value.endsWith("\"") && value.startsWith("\"");
			boolean endsWithWildcard = value.endsWith("*");
			
			// With the flag set, " abc " becomes "abc*", while "\"abc\"" and "ab*" stay as they
			// are.
			if (!(quoted || endsWithWildcard)){
				value = value+"*";
			}
		}
		this.value = value;
	}

	public String getAttribute() {
		return attribute;
	}

	public String getValue() {
		return value;
	}

}
