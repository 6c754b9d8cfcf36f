/*
 * Turns user search input into case-insensitive regular expressions and checks whether search
 * terms appear in order within a value.
 */
package eu.gartario.esub.iuclid.io.util;

import java.util.regex.Pattern;

public class DocumentSearchUtil {
  private static final int REGEX_PATTERN_FLAGS = Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE;
  private static final Pattern REGEX_PATTERN_QUOTED = Pattern.compile("^\"(.*)\"$", REGEX_PATTERN_FLAGS);
  private static final Pattern REGEX_PATTERN_WILDCARDED = Pattern.compile("^\\*?(.*?)\\*?$", REGEX_PATTERN_FLAGS);

  /**
   * Text wrapped in double quotes becomes an exact, whole-string literal match. Otherwise one
   * leading and one trailing asterisk are stripped and the rest is quoted literally: "foo" and
   * "foo*" give a prefix match ^\Qfoo\E.*$, while "*foo" or "*foo*" match anywhere ^.*\Qfoo\E.*$.
   * Asterisks inside the text stay literal.
   */
  public static Pattern buildWildcardSearchPattern(final String matchStr) {
    String matchStrLocal = matchStr.trim();
    if (matchStrLocal.startsWith("\"") && matchStrLocal.endsWith("\"")) {
      matchStrLocal = REGEX_PATTERN_QUOTED.matcher(matchStrLocal).replaceAll("$1");
      return Pattern.compile("^" + Pattern.quote(matchStrLocal) + "$", REGEX_PATTERN_FLAGS);
    }

    boolean startsWithWildcard = matchStrLocal.startsWith("*");
    matchStrLocal = REGEX_PATTERN_WILDCARDED.matcher(matchStrLocal).replaceAll("$1");
    return Pattern.compile("^" + (startsWithWildcard ? ".*" : "") + Pattern.quote(matchStrLocal) + ".*$", REGEX_PATTERN_FLAGS);
  }

  /**
   * Each term is searched case-insensitively, starting one character after the previous term's
   * start, so terms may overlap. For "abc" with terms ["ab","b"], "ab" is found at 0 and "b" at 1,
   * which gives true. An empty term array gives true.
   */
  public static boolean matchesSearchTerms(String value, String[] searchTerms) {
    int lastTermIndex = -1;
    for (String term : searchTerms) {
      lastTermIndex = value.toLowerCase().indexOf(term.toLowerCase(), lastTermIndex + 1);
      if (lastTermIndex == -1) {
        return false;
      }
    }
    return true;
  }
}
