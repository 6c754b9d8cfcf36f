/*
 * Holds values derived for a group entry: the ancestor phrases, the compiled match pattern and a
 * flag for a leading scientific notation value. The pattern and flag are marked transient for XML
 * and JSON, so only the hierarchy goes through serialization; after deserialization the pattern is
 * null and the flag false until PhraseGroupElem recomputes them.
 */
package eu.gartario.esub.iuclid.client.entities.phrases;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class PhraseGroupElemExt {

    // digits, 'e' or 'E', digits; no sign or decimal point
    private static final String SCIENTIFIC_NOTATION_VALUE = "[0-9]+[Ee][0-9]+";
    public static final Pattern SCIENTIFIC_NOTATION_FULL_PATTERN = Pattern.compile("^" + SCIENTIFIC_NOTATION_VALUE + "$");
    /**
     * Accepts any text after the value, e.g. "1E5 mg" matches here but not the full pattern;
     * without DOTALL a line break after the value prevents a match.
     */
    public static final Pattern SCIENTIFIC_NOTATION_START_PATTERN = Pattern.compile("^" + SCIENTIFIC_NOTATION_VALUE + ".*$");

    private List<PhraseElem> hierarchy = new ArrayList<>();

    @XmlTransient
    @JsonIgnore
    private Pattern matchPattern;

    @XmlTransient
    @JsonIgnore
    private boolean startsWithScientifcNotationValue;

    public List<PhraseElem> getHierarchy() {
        return hierarchy;
    }

    public Pattern getMatchPattern() {
        return matchPattern;
    }

    public boolean isStartsWithScientifcNotationValue() {
        return startsWithScientifcNotationValue;
    }

    public void setHierarchy(List<PhraseElem> hierarchy) {
        this.hierarchy = hierarchy;
    }

    @JsonIgnore
    public void setMatchPattern(Pattern matchPattern) {
        this.matchPattern = matchPattern;
    }

    @JsonIgnore
    public void setStartsWithScientifcNotationValue(boolean startsWithScientifcNotationValue) {
        this.startsWithScientifcNotationValue = startsWithScientifcNotationValue;
    }

}
