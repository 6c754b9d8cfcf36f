/*
 * Mutable holder pairing a JSON object node with one child node, both replaceable through setters;
 * the class itself does not check how the two are related.
 */
package eu.gartario.esub.iuclid.io;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class NodePair {
	
	private ObjectNode parent;
	private JsonNode child;
	
	public NodePair(ObjectNode parent, JsonNode child) {
		this.parent = parent;
		this.child = child;
	}
	
	public ObjectNode getParent() {
		return parent;
	}
	
	public void setParent(ObjectNode parent) {
		this.parent = parent;
	}
	
	public JsonNode getChild() {
		return child;
	}
	
	public void setChild(JsonNode child) {
		this.child = child;
	}
	
}
