package eu.gartario.esub.iuclid.definition;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import eu.gartario.esub.iuclid.definition.util.DefinitionJsonUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One flattened definition entry: its type identifier, name, dot path, item type and the
 * remaining definition keys as attributes.
 */
public class DefinitionEntry {

    private static final ObjectMapper om = new ObjectMapper();

    private String definition;
    private String name;
    private String path;
    private String type;
    private boolean inTabular;
    private final Map<String, Object> attributes = new LinkedHashMap<>();
    private ObjectNode defNode;

    public DefinitionEntry() {
    }

    /**
     * Takes name and type from the node and joins the path to the parent path (which may be
     * null). All other keys except contents become attributes as plain Java values.
     */
    public DefinitionEntry(String parentPath, JsonNode defNode) {
        this.defNode = (ObjectNode) defNode;
        this.name = defNode.get("name").asText();
        this.type = defNode.get("type").asText();
        this.path = DefinitionJsonUtil.joinPath(parentPath, name);
        for (Map.Entry<String, JsonNode> field : defNode.properties()) {
            if ("name".equals(field.getKey()) || "type".equals(field.getKey()) || "contents".equals(field.getKey())) {
                continue;
            }
            attributes.put(field.getKey(), om.convertValue(field.getValue(), Object.class));
        }
    }

    public String getDefinition() {
        return definition;
    }

    public void setDefinition(String definition) {
        this.definition = definition;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean getInTabular() {
        return inTabular;
    }

    public void setInTabular(boolean inTabular) {
        this.inTabular = inTabular;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    public ObjectNode getDefNode() {
        return defNode;
    }

    public boolean hasCustom() {
        return defNode != null && defNode.hasNonNull("iip");
    }

    public Custom getCustom() {
        return hasCustom() ? new Custom(defNode.get("iip")) : null;
    }

    /**
     * View of the entry's "iip" object.
     */
    public static class Custom {

        private final JsonNode iip;

        public Custom(JsonNode iip) {
            this.iip = iip;
        }

        /**
         * Read leniently, because after the XML pass the value is the text "false" or "true".
         */
        public Boolean getExport() {
            return iip.hasNonNull("export") ? Boolean.valueOf(iip.get("export").asText()) : null;
        }
    }
}
