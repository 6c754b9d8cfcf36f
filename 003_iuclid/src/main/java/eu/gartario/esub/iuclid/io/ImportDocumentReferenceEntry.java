/*
 * Describes one referenced document by uuid, type, name and extra key/value params, and renders it
 * as text through toString.
 */
package eu.gartario.esub.iuclid.io;

import eu.gartario.esub.iuclid.definition.IuclidTypeIdentifier;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

public class ImportDocumentReferenceEntry {

	private String uuid;
	private IuclidTypeIdentifier type;
	private String name;
	private Map<String, String> params = new LinkedHashMap<>();
	
	/**
	 * Null values are dropped, so addParam never stores a null; setParams can still put in any
	 * map.
	 */
	public void addParam(String key, String value) {
		if (value == null) {
			return;
		}
		this.params.put(key, value);
	}
	
	@Override
	public String toString() {
		return this.toString(false);
	}
	
	public String toString(boolean asSearchIdentity) {
		return this.toString(asSearchIdentity, null);
	}
	
	/**
	 * With no params, type or asType and not a search identity, this returns the uuid, or the name
	 * when the uuid is null. Otherwise it joins key:value pairs with semicolons, a search identity
	 * omits the uuid, and asType overrides the type. Example: uuid u1, name N, param k=v and no
	 * type give uuid:u1;type:<empty>;name:N;k:v, or type:<empty>;name:N;k:v as a search identity.
	 * Params follow insertion order while the map is the default LinkedHashMap.
	 */
	public String toString(boolean asSearchIdentity, String asType) {
		if (!asSearchIdentity && this.params.isEmpty() && this.type == null && asType == null) {
			return this.uuid == null ? this.name : this.uuid;
		}
		StringJoiner joiner = new StringJoiner(";");
		if (!asSearchIdentity) {
			joiner.add("uuid:" + (this.uuid != null ? this.uuid : "<empty>"));
		}
		if (asType != null) {
			joiner.add("type:" + asType);
		} else {
			joiner.add("type:" + (this.type != null ? this.type.getIdentifier() : "<empty>"));
		}
		joiner.add("name:" + (this.name != null ? this.name : "<empty>"));
		for (String key : this.params.keySet()) {
			joiner.add(key + ":" + (this.params.get(key) != null ? this.params.get(key) : "<empty>"));
		}
		return joiner.toString();
	}

	public String getUuid() {
		return uuid;
	}

	public IuclidTypeIdentifier getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setType(IuclidTypeIdentifier type) {
		this.type = type;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setParams(Map<String, String> params) {
		this.params = params;
	}
	
}
