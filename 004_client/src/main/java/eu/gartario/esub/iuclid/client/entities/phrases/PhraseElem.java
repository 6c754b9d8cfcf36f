/*
 * Holds one phrase's code, display text and flags, and a lower-case matching form of that text.
 * setText trims the text and records whether trimming removed anything, getNormalizedText
 * lower-cases the text on first use and caches it, and normalize rewrites the cached form with
 * mapping replacements, so setText must run before either of the other two.
 */
package eu.gartario.esub.iuclid.client.entities.phrases;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class PhraseElem {
    /**
     * Matches a run of horizontal whitespace at either end, which includes characters such as the
     * no-break space that StringUtils.strip keeps.
     */
    private static final Pattern WHITESPACE_REGEX = Pattern.compile("(^\\h*)|(\\h*$)");

    private String code;
    // lower case text, lazily derived and adjusted by mappings
    private String normalizedText;
    // display text without whitespace at start or end
    private String text;
    private String description;
    private boolean open;
    private boolean parameterized;
    /**
     * True when setText trimmed characters off the text, or when normalize applied a mapping.
     */
    private boolean normalized;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getText() {
        return text;
    }
    
    // strip whitespace
    public void setText(String text) {
        // text must not be null, since StringUtils.strip passes null through and the matcher then
        // throws.
        this.text = WHITESPACE_REGEX.matcher(StringUtils.strip(text)).replaceAll("");
        this.normalized = !this.text.equalsIgnoreCase(text);
    }
    
    public String getNormalizedText() {
        // Computed once, so a later setText leaves the cached value as it is.
        if (normalizedText == null) {
            normalizedText = text.toLowerCase();
        }
        return normalizedText;
    }
    
    public boolean isNormalized() {
        return this.normalized;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public boolean isParameterized() {
        return parameterized;
    }

    public void setParameterized(boolean parameterized) {
        this.parameterized = parameterized;
    }

    /**
     * Mappings apply in list order, each testing the text left by earlier ones, and targets are
     * sought in the lower-case form; e.g. target "n/a" with normalizeTo "not applicable" turns
     * "N/A value" into "not applicable value".
     */
    public void normalize(List<PhraseGroupMapping> mappings) {
        mappings.stream()
            .filter(mp -> !StringUtils.isEmpty(mp.getNormalizeTo()))
            .filter(mp -> getNormalizedText().contains(mp.getTarget()))
            .forEach(mp -> {
                normalizedText = getNormalizedText().replace(mp.getTarget(), mp.getNormalizeTo());
                normalized = true;
            });
    }
}
