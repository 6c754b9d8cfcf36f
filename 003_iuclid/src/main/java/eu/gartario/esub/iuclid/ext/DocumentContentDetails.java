/*
 * Holds content details as a two-level map from item type name to key to JSON value. Its helpers
 * accept either the type name or an IuclidItemType, resolved through getName, and create the inner
 * map on first use.
 */
package eu.gartario.esub.iuclid.ext;

import com.fasterxml.jackson.databind.JsonNode;

import eu.gartario.esub.iuclid.client.entities.IuclidItemType;

import java.util.HashMap;
import java.util.Map;

public class DocumentContentDetails extends HashMap<String, Map<String, JsonNode>> {

    private static final long serialVersionUID = -7589281662536424176L;
    
    public void put(IuclidItemType type, String key, JsonNode value) {
        put(type.getName(), key, value);
    }
    
    public void put(String typeName, String key, JsonNode value) {
        if(!containsKey(typeName)) {
            put(typeName, new HashMap<>());
        }
        get(typeName).put(key, value);
    }
    
    public boolean containsKey(IuclidItemType type, String key) {
        return containsKey(type.getName(), key);
    }
    
    public boolean containsKey(String typeName, String key) {
        if(!containsKey(typeName)) {
            return false;
        }
        return get(typeName).containsKey(key);
    }
    
    public void replace(IuclidItemType type, String key, String replaceKey) {
        replace(type.getName(), key, replaceKey);
    }

    /**
     * Renames key to replaceKey within one type and does nothing if the type or the key is
     * missing; an existing entry under replaceKey is overwritten.
     */
    public void replace(String typeName, String key, String replaceKey) {
        if(!containsKey(typeName) || !get(typeName).containsKey(key)) {
            return;
        }
        get(typeName).put(replaceKey, get(typeName).get(key));
        get(typeName).remove(key);
    }
}
