/*
 * Parses one field-path segment such as "items[3]" into a name fragment and an optional array
 * index, and toString writes it back in the same form. The index is kept only when the segment's
 * definition node is marked multiple. The second constructor builds a fragment from ready-made
 * values without any parsing. After construction, isMultiple is fixed, while the fragment, index
 * and usesIndex flag can still be changed.
 */
package eu.gartario.esub.iuclid.ext;

import com.fasterxml.jackson.databind.JsonNode;

import eu.gartario.esub.iuclid.definition.util.DefinitionJsonUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IndexedPathFragment {

    /**
     * The lazy fragment group leaves any trailing "[digits]" to the optional idx group, so
     * "items[3]" splits into "items" and "3".
     */
    private final Pattern PATTERN_FIELD_PATH = Pattern.compile("^(?<fragment>.*?)(\\[(?<idx>\\d+)])?$"); // pattern for field path with optional array indicator

    final boolean isMultiple;
    boolean usesIndex;
    private String fragment;
    private int index = 0;

    public IndexedPathFragment(JsonNode partDef, String part) {
        isMultiple = DefinitionJsonUtil.isMultiple(partDef);

        Matcher matcher = PATTERN_FIELD_PATH.matcher(part);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Part is not a valid path fragment: " + part);
        }

        this.fragment = matcher.group("fragment");
        // For a definition that is not multiple, "items[3]" still matches, but its bracket part is
        // dropped: the fragment is "items", usesIndex is false and toString gives "items".
        this.usesIndex = isMultiple && matcher.group("idx") != null;
        if (usesIndex) {
            // A digit run too large for an int makes parseInt throw NumberFormatException.
            this.index = Integer.parseInt(matcher.group("idx"));
        }
    }

    public IndexedPathFragment(String fragment, int index, boolean usesIndex, boolean isMultiple) {
        this.fragment = fragment;
        this.index = index;
        this.usesIndex = usesIndex;
        this.isMultiple = isMultiple;
    }

    @Override
    public String toString() {
        // The index is written only when usesIndex is set, so "items" with index 3 becomes
        // "items[3]".
        return fragment + (usesIndex ? "[" + index + "]" : "");
    }

    public Pattern getPATTERN_FIELD_PATH() {
        return PATTERN_FIELD_PATH;
    }

    public boolean isMultiple() {
        return isMultiple;
    }

    public boolean isUsesIndex() {
        return usesIndex;
    }

    public String getFragment() {
        return fragment;
    }

    public int getIndex() {
        return index;
    }

    public void setUsesIndex(boolean usesIndex) {
        this.usesIndex = usesIndex;
    }

    public void setFragment(String fragment) {
        this.fragment = fragment;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
