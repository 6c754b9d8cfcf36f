/*
 * Matches JSON definition nodes against up to three optional criteria: the node's "type" text, the
 * "originType" text nested under "iip", and whether the caller is inside a tabular context. A null
 * criterion acts as a wildcard, and matches returns true only when every set criterion holds.
 */
package eu.gartario.esub.iuclid.definition.util;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Used to identify referenced child nodes, properties or lists
 */
public class DefinitionTypeIdentifier {
    
    String type;
    String originType;
    Boolean inTabular;
    
    public DefinitionTypeIdentifier() {
    }
    
    public DefinitionTypeIdentifier(String type, String originType) {
        // The tabular flag stays null, so these identifiers match in both tabular and non-tabular
        // contexts.
        this(type,originType,null);
    }
    
    public DefinitionTypeIdentifier(String type, String originType, Boolean inTabular) {
        this.type=type;
        this.originType=originType;
        this.inTabular=inTabular;
    }
    

    public boolean matches(JsonNode childNode, boolean inTabular) {
        boolean typeMatches = type==null || (childNode.hasNonNull("type") && type.equals(childNode.get("type").asText()));
        // A node without an "iip" object, or with a null originType inside it, fails whenever
        // originType is set.
        boolean originTypeMatches = originType==null || (childNode.hasNonNull("iip") && childNode.get("iip").hasNonNull("originType") && originType.equals(childNode.get("iip").get("originType").asText()));
        // The null check comes first because the comparison unboxes this.inTabular; for example,
        // TRUE matches only a call with true.
        boolean inTabularMatches = this.inTabular == null || this.inTabular==inTabular;
        return typeMatches && originTypeMatches && inTabularMatches;
    }

    public String getType() {
        return type;
    }

    public String getOriginType() {
        return originType;
    }

    public Boolean getInTabular() {
        return inTabular;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setOriginType(String originType) {
        this.originType = originType;
    }

    public void setInTabular(Boolean inTabular) {
        this.inTabular = inTabular;
    }

    
}
