package eu.gartario.esub.iuclid.io.exporter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Base for per-type exporters. Subclasses decide which entry types they handle, and may reshape
 * the node, the flat text value, or both.
 */
public abstract class AbstractTypeExporter {
	
	protected final ObjectMapper om = new ObjectMapper();

	/**
	 * Detects if exporter can process an entry of the given type.
	 * 
	 * @param entryType
	 * @return true if export of the type supported by the exporter
	 */
	public abstract boolean isExportingType(String entryType);
	
	/**
	 * Does nothing by default, just returns the original content.
	 * 
	 * @param entryDef
	 * @param entryNode
	 * @return
	 */
	public JsonNode exportNode(final ObjectNode entryDef, final JsonNode entryNode) {
		return entryNode;
	}

	/**
	 * Default flat value. Object and array nodes have no scalar text, so they yield an empty
	 * string here.
	 */
	public String exportValue(final ObjectNode entryDef, final JsonNode entryNode) {
		return entryNode.asText();
	}
}
