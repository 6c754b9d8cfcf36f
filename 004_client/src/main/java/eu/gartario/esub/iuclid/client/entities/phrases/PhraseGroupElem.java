/*
 * Wraps a phrase as an entry of a group, with obsolete and selectable flags and the code of its
 * parent entry. Derived data goes into the attached PhraseGroupElemExt: setPhrase evaluates the
 * scientific notation flag, buildHierarchy fills the ancestor chain from a code map, and
 * buildMatchPatternWithMappings normalizes the phrase and compiles a case-insensitive match
 * pattern. getFullString joins the phrase text with its ancestors for display.
 */
package eu.gartario.esub.iuclid.client.entities.phrases;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class PhraseGroupElem {

    public static final String PICKLIST_HIERARCHICAL_SEPARATOR = "<";
    
    private PhraseElem phrase;
    private boolean obsolete;
    private boolean selectable;
    private String parentCode;

    private PhraseGroupElemExt iip = new PhraseGroupElemExt();

    /**
     * Appends ancestors nearest first and stops at rootParentCode (not added), at a null parent
     * code or at a code absent from the map; e.g. parentCode B, B's parent A, A's parent R and
     * root R give [B, A]. Entries are appended, so a second call repeats them.
     */
    public void buildHierarchy(String rootParentCode, Map<String, PhraseGroupElem> parentPhrasesByCode) {
        String searchParentCode = parentCode;
        while (searchParentCode != null && !searchParentCode.equals(rootParentCode)) {
            String finalSearchParentCode = searchParentCode;
            PhraseGroupElem nextParent = parentPhrasesByCode.get(finalSearchParentCode);
            if (nextParent == null) {
                break;
            }
            iip.getHierarchy().add(nextParent.getPhrase());
            searchParentCode = nextParent.getParentCode();
        }
    }

    public void buildMatchPatternWithMappings(List<PhraseGroupMapping> allMappings) {
        
        List<PhraseGroupMapping> mappings = allMappings.stream()
            .filter(mapping -> phrase.getText().contains(mapping.getTarget()))
            .toList();

        if (mappings.isEmpty()) {
            return;
        }

        phrase.normalize(mappings);

        // keys always lower case
        Map<String, String> mapTargetToPattern = new HashMap<>();
        mappings.forEach(map -> {
            mapTargetToPattern.put(map.getTarget().toLowerCase(), map.getRegexPattern());
        });

        // Alternation of all mapping patterns. A mapping without variants adds its quoted target.
        String mapsPattern = mappings.stream()
                .map(PhraseGroupMapping::getRegexPattern)
                .collect(Collectors.joining("|"));

        // The split keeps each matched target or variant as its own element and drops trailing
        // empty strings; e.g. text "Other %" with target "%" and variant "percent" gives ["Other
        // ", "%"], so the pattern quotes "Other " and then accepts "%" or "percent".
        String[] decodeTerms = phrase.getText().splitWithDelimiters(mapsPattern, 0);
        StringBuilder decodePatternBuilder = new StringBuilder();
        for (String decodeTerm : decodeTerms) {
            // Only targets are keys, so a piece that matched a variant is quoted literally.
            if (mapTargetToPattern.containsKey(decodeTerm.toLowerCase())) {
                decodePatternBuilder.append(mapTargetToPattern.get(decodeTerm.toLowerCase()));
            } else {
                decodePatternBuilder.append(Pattern.quote(decodeTerm));
            }
        }
        iip.setMatchPattern(Pattern.compile(decodePatternBuilder.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL));
    }

    public void evalScientifcNotation() {
        iip.setStartsWithScientifcNotationValue(
            PhraseGroupElemExt.SCIENTIFIC_NOTATION_START_PATTERN.matcher(phrase.getText()).matches()
        );
    }

    @XmlTransient
    @JsonIgnore
    public String getFullString() {
        // Ancestors show their normalized text; e.g. text "Red" with hierarchy [Colour, Paint]
        // gives "Red < colour < paint".
        return phrase.getText() + (iip.getHierarchy().isEmpty() ? "" : iip.getHierarchy().stream().map(PhraseElem::getNormalizedText)
            .reduce("", (current, elem) -> current + " " + PhraseGroupElem.PICKLIST_HIERARCHICAL_SEPARATOR + " " + elem));
    }

    public void setPhrase(PhraseElem phrase) {
        this.phrase = phrase;
        // Keeps the flag in step with the phrase, so phrase must not be null and must already have
        // its text set.
        evalScientifcNotation();
    }

    public PhraseElem getPhrase() {
        return phrase;
    }

    public boolean isObsolete() {
        return obsolete;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public String getParentCode() {
        return parentCode;
    }

    public PhraseGroupElemExt getIip() {
        return iip;
    }

    public void setObsolete(boolean obsolete) {
        this.obsolete = obsolete;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setParentCode(String parentCode) {
        this.parentCode = parentCode;
    }

    public void setIip(PhraseGroupElemExt iip) {
        this.iip = iip;
    }
}
