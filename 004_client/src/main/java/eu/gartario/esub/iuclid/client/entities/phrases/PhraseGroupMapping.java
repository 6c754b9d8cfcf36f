/*
 * Describes one target string with optional spelling variants and an optional replacement.
 * PhraseGroupElem turns it into a regex alternative through getRegexPattern and, via PhraseElem,
 * applies normalizeTo to the lower-case text.
 */
package eu.gartario.esub.iuclid.client.entities.phrases;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class PhraseGroupMapping {
    private String target;
    private String normalizeTo;
    private String[] variants;

    /**
     * With PROPERTY access JAXB would treat this getter as a property, hence it is marked
     * transient and also ignored by Jackson.
     */
    @XmlTransient
    @JsonIgnore
    public String getRegexPattern() {
        // Without variants the target is returned quoted, so regex metacharacters in it match
        // literally. With variants everything is quoted and grouped, so the alternation stays inside
        // when joined with other patterns.
        if (variants == null || variants.length == 0) {
            return Pattern.quote(target);
        } else {
            return "(" + Pattern.quote(target) + "|" + Arrays.stream(variants).map(Pattern::quote).collect(Collectors.joining("|")) + ")";
        }
    }

    @XmlTransient
    @JsonIgnore
    public String normalize(String input) {
        // Replaces every literal, case-sensitive occurrence; e.g. target "%" with normalizeTo
        // "percent" turns "5 %" into "5 percent", and a null or empty normalizeTo returns the
        // input unchanged.
        return StringUtils.isEmpty(normalizeTo) ? input : input.replace(target, normalizeTo);
    }

    public String getTarget() {
        return target;
    }

    public String getNormalizeTo() {
        return normalizeTo;
    }

    public String[] getVariants() {
        return variants;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setNormalizeTo(String normalizeTo) {
        this.normalizeTo = normalizeTo;
    }

    public void setVariants(String[] variants) {
        this.variants = variants;
    }
}
