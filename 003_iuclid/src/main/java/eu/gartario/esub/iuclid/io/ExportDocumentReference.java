/*
 * Records where a document reference sits in exported content: the entry index, the path, the
 * definition entry and the referenced JSON value.
 */
package eu.gartario.esub.iuclid.io;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import eu.gartario.esub.iuclid.definition.DefinitionEntry;

public class ExportDocumentReference {

    private int entryIdx;
    private String path;
    private DefinitionEntry contentDef;
    private JsonNode contentEntry;

    public ExportDocumentReference(int entryIdx, String path, DefinitionEntry contentDef, JsonNode contentEntry) {
        this.entryIdx = entryIdx;
        this.path = path;
        this.contentDef = contentDef;
        this.contentEntry = contentEntry;
    }

    public int getEntryIdx() {
        return entryIdx;
    }

    public String getPath() {
        return path;
    }

    public DefinitionEntry getContentDef() {
        return contentDef;
    }

    public JsonNode getContentEntry() {
        return contentEntry;
    }

    public int getAmount() {
        // An array counts its elements, so an empty array gives 0; any other node, or null, counts
        // as 1.
        return (contentEntry instanceof ArrayNode) ? ((ArrayNode) contentEntry).size() : 1;
    }
}
