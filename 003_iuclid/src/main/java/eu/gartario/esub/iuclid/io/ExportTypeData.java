package eu.gartario.esub.iuclid.io;

import eu.gartario.esub.iuclid.DocumentDefinition;
import eu.gartario.esub.iuclid.definition.IuclidDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Collects the CSV rows of one document type, keyed by line index and header path.
 */
public class ExportTypeData
        extends CommonExportTypeData {

    Set<String> blockRefTypes; // the block references

    Map<Integer, Map<String, String>> valuesByPathByLine = new HashMap<>(); // lineIdx -> (path -> value)
    Set<ExportDocumentReference> docReferences = new HashSet<>(); // document references of this type

    public ExportTypeData(DocumentDefinition typeDefinition, String name, Set<String> header, Set<String> blockRefTypes) {
        super(typeDefinition, name, header);
        this.blockRefTypes = blockRefTypes;
    }

    /**
     * A later value for the same line and path replaces the earlier one.
     */
    public void addValue(int line, String path, String value) {
        if(!valuesByPathByLine.containsKey(line))
            valuesByPathByLine.put(line, new HashMap<>());

        valuesByPathByLine.get(line).put(path, value);
    }

    // Returns the csv content lines, one value per header column
    public List<String[]> getContent() {
        // Rows run from 0 to the highest line index. Keys {0, 2} output lines 0, 1 and 2, with
        // line 1 all nulls.
        List<String[]> lines = new ArrayList<>();

        if (valuesByPathByLine.isEmpty()) { // NAME line
            lines.add(new String[]{getExportName()});
            return lines;
        }

        // loop lines
        int lastLineIdx = Collections.max(valuesByPathByLine.keySet());
        for (int lineIdx = 0; lineIdx <= lastLineIdx; lineIdx++) {
            // fill corresponding line
            List<String> line = new ArrayList<>();

            // loop header lines
            for (String headerVal : header) {
                // name has special case
                if (lineIdx == 0 && IuclidDefinition.getIdentifierHeader(typeDefinition.getIdentifier()).equals(headerVal)) {
                    // The identifier column of the first line always holds the export name,
                    // overriding any stored value.
                    line.add(getExportName());
                    continue;
                }
                if (valuesByPathByLine.containsKey(lineIdx) && valuesByPathByLine.get(lineIdx).containsKey(headerVal)) { // normal case
                    // exportCRLF returns string with encoded new line characters (%x0A)
                    line.add(exportCRLF(valuesByPathByLine.get(lineIdx).get(headerVal)));
                } else {
                    // null marks a missing cell, distinct from an empty string.
                    line.add(null); // otherwise add missing
                }
            }

            // line is added to the csv structure
            lines.add(line.toArray(new String[0]));
        }

        return lines;
    }

    private String getExportName() { // returns the document name or identifier value, or the empty marker
        String exportName = name;
        String identifierHeader = IuclidDefinition.getIdentifierHeader(typeDefinition.getIdentifier());

        if (!identifierHeader.equals("NAME")) { // for other name case, get value of line 0 and specific header
            // For identifiers other than NAME the value comes from line 0.
            if (valuesByPathByLine.isEmpty()) return "IEF_EMPTY";
            exportName = valuesByPathByLine.getOrDefault(0, new HashMap<>()).get(identifierHeader);
        }

        // A null or empty name becomes "IEF_EMPTY".
        return (StringUtils.isEmpty(exportName)) ? "IEF_EMPTY" : exportName;
    }

    private String exportCRLF(String value) {
        // For example, "a\r\nb" becomes "a%x0D%x0Ab". null and empty values are returned
        // unchanged.
        return (StringUtils.isEmpty(value)) ? value : value.replace("\r", "%x0D").replace("\n", "%x0A");
    }

    public Set<String> getBlockRefTypes() {
        return blockRefTypes;
    }

    public Set<ExportDocumentReference> getDocumentReferences() {
        return docReferences;
    }
}
