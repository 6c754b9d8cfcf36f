/*
 * Holds tools for reshaping rows from import templates in which a value and its unit share one
 * cell. A separator implementation splits such a cell into a content part and a unit part.
 * verifyUnitSeparation applies a separator to each matching column: it rewrites every line in
 * place and shifts the header-to-column map so that a new unit column follows the content column.
 * The verifier keeps the template metadata and type definition it was built with; for template
 * version 1.2, verify returns at once.
 */
package eu.gartario.esub.iuclid.io;

import com.fasterxml.jackson.databind.JsonNode;

import eu.gartario.esub.iuclid.io.importer.RangeTypeImporter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

public class ImporterBackwardsCompatibilityVerifier {
    
    /**
     * Suffix appended to a content path to name its new unit column, so "range" becomes
     * "rangeUnit".
     */
    public static String UNIT_SEPARATION_POSTFIX = "Unit";
    
    private final ImportExportMeta meta;
    private final JsonNode typeDefinition;
    
    public ImporterBackwardsCompatibilityVerifier(ImportExportMeta meta, JsonNode typeDefinition) {
        this.meta = meta;
        this.typeDefinition = typeDefinition;
    }
    
    public void verify(Map<String, Integer> headerColumnsByPath, List<ImportLine> lines) {
        if ("1.2".equals(this.meta.getTemplateVersion())) {
            // template 1.2 needs no further verification
            return;
        }
    }
    
    /**
     * Only header paths that also have a definition are processed. Example with columns a:0, b:1,
     * c:2 and path b: the line x | 5 mg | y becomes x | 5 | mg | y, and the map becomes a:0, b:1,
     * bUnit:2, c:3. The map must be mutable, because it is cleared and refilled.
     */
    private void verifyUnitSeparation(Map<String, JsonNode> definitionByPath,
                                      Map<String, Integer> headerColumnsByPath,
                                      List<ImportLine> lines,
                                      BackwardsCompatibilityUnitSeparator unitSeparator) {
        
        List<String> availPaths = headerColumnsByPath.keySet().stream().filter(definitionByPath::containsKey).collect(Collectors.toList());
        
        for (String contentPath : availPaths) {
            // Rebuilt for each path from the current map, so it reflects unit columns inserted for
            // earlier paths; indexes with no header stay null.
            String[] headers = new String[Collections.max(headerColumnsByPath.values()) + 1];
            headerColumnsByPath.forEach((k, v) -> headers[v] = k);
            
            // Read after any earlier insertions, so this is the path's current, possibly shifted,
            // column.
            int contentIndex = headerColumnsByPath.get(contentPath);
            
            for (ImportLine line : lines) {
                // Lines too short to hold the column are left unchanged and do not gain a unit
                // cell.
                if (line.getContent().length <= contentIndex) {
                    continue;
                }
                
                // separate content and unit
                String originValue = line.getContent()[contentIndex];
                var contentUnitPair = unitSeparator.splitContent(definitionByPath.get(contentPath), originValue);
                // The value stays in place and the unit is inserted right after it, moving every
                // later cell one position to the right.
                line.getContent()[contentIndex] = contentUnitPair.left;
                line.setContent(ArrayUtils.insert(contentIndex + 1, line.getContent(), contentUnitPair.right));
            }
            
            // add header column
            String unitPath = contentPath + UNIT_SEPARATION_POSTFIX;
            // The header array gets the same one-column shift as the lines, and the map is then
            // rebuilt from it so positions stay in step with the cells.
            String[] updatedHeaders = ArrayUtils.insert(contentIndex + 1, headers, unitPath);
            headerColumnsByPath.clear();
            for (int i = 0; i < updatedHeaders.length; i++) {
                headerColumnsByPath.put(updatedHeaders[i], i);
            }
        }
    }
    
    /**
     * Strategy for splitting one cell into a content part (left) and a unit part (right), given
     * the field's definition node.
     */
    public interface BackwardsCompatibilityUnitSeparator {
        ImmutablePair<String, String> splitContent(JsonNode contentDef, String content);
    }
    
    public static class QuantityUnitSeparator implements BackwardsCompatibilityUnitSeparator {
        @Override
        public ImmutablePair<String, String> splitContent(JsonNode contentDef, String content) {
            // The number may have a sign, a dot or comma decimal and an exponent, and both groups
            // are optional. "12,5 mg/kg" gives ("12,5", "mg/kg"), "3e-2 %" gives ("3e-2", "%"),
            // and "n/a" gives ("", "n/a") because no number is found.
            Pattern splitPattern = Pattern.compile("^\\s*(?<val>[+\\-]?([0-9]*[.,])?[0-9]+([eE][+\\-]?[0-9]+)?)?\\s*(?<unit>.*)?\\s*$", Pattern.DOTALL);
            Matcher matcher = splitPattern.matcher(content);
            
            if (matcher.matches()) {
                return new ImmutablePair<>(StringUtils.defaultString(matcher.group("val"), ""), StringUtils.defaultString(matcher.group("unit"), ""));
            }
            
            return new ImmutablePair<>(content, "");
        }
    }
    
    public static class RangeUnitSeparator implements BackwardsCompatibilityUnitSeparator {
        @Override
        public ImmutablePair<String, String> splitContent(JsonNode contentDef, String content) {
            // A missing halfBounded entry, or one that asBoolean reads as false, selects the
            // two-bound pattern below.
            boolean isHalfBounded = contentDef.get("halfBounded") != null && contentDef.get("halfBounded").asBoolean();
            if (isHalfBounded) {
                // The qualifier alternatives come from RangeTypeImporter using the definition's
                // boundQualifiers. The qualifier and the number are joined with one space, and
                // empty groups are dropped. If ">=" is an accepted qualifier, ">= 10 mg/L" gives
                // (">= 10", "mg/L").
                String lqRegex = "(?<lq>" + RangeTypeImporter.getRangeBoundQualifiersRegex(contentDef, "boundQualifiers") + ")";
                Pattern splitPattern = Pattern.compile("^\\s*" + lqRegex + "?\\s*(?<val>[+\\-]?([0-9]*[.,])?[0-9]+([eE][+\\-]?[0-9]+)?)?\\s*(?<unit>.*)?\\s*$", Pattern.DOTALL);
                Matcher matcher = splitPattern.matcher(content);
                
                if (matcher.matches()) {
                    String contentStr = Arrays.stream(new String[] { "lq", "val" })
                                              .map(matcher::group)
                                              .filter(StringUtils::isNotEmpty)
                                              .collect(Collectors.joining(" "));
                    return new ImmutablePair<>(contentStr, StringUtils.defaultString(matcher.group("unit"), ""));
                }
            }
            
            else {
                String lqRegex = "(?<lq>" + RangeTypeImporter.getRangeBoundQualifiersRegex(contentDef, "lowerBoundQualifiers") + ")";
                // Renaming the group to lv keeps group names unique within one pattern; an
                // optional letter l before the number is matched but not kept.
                String lvRegex = "l?" + "(?<val>[+\\-]?([0-9]*[.,])?[0-9]+([eE][+\\-]?[0-9]+)?)".replace("val", "lv");
                
                String uqRegex = "(?<uq>" + RangeTypeImporter.getRangeBoundQualifiersRegex(contentDef, "upperBoundQualifiers") + ")";
                // The same number pattern, renamed to uv, with an optional letter u that is
                // matched and dropped.
                String uvRegex = "u?" + "(?<val>[+\\-]?([0-9]*[.,])?[0-9]+([eE][+\\-]?[0-9]+)?)".replace("val", "uv");
                
                Pattern splitPattern = Pattern.compile("^\\s*" + lqRegex + "?\\s*" + lvRegex + "?\\s*" + uqRegex + "?\\s*" + uvRegex + "?\\s*(?<unit>.*)?\\s*$",
                                                       Pattern.DOTALL);
                Matcher matcher = splitPattern.matcher(content);
                
                if (matcher.matches()) {
                    // Present parts are joined in the order lower qualifier, lower value, upper
                    // qualifier, upper value. If ">" and "<" are accepted qualifiers, "> 1 < 10
                    // °C" gives ("> 1 < 10", "°C").
                    String contentStr = Arrays.stream(new String[] { "lq", "lv", "uq", "uv" })
                                              .map(matcher::group)
                                              .filter(StringUtils::isNotEmpty)
                                              .collect(Collectors.joining(" "));
                    return new ImmutablePair<>(contentStr, StringUtils.defaultString(matcher.group("unit"), ""));
                }
            }
            
            return new ImmutablePair<>(content, "");
        }
    }
    
}
