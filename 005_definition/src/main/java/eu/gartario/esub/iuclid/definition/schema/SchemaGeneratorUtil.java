/*
 * Supplies the empty schema that DefinitionSchemaGenerator fills and attaches plain-text
 * documentation annotations to schema components.
 */
package eu.gartario.esub.iuclid.definition.schema;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaAnnotated;
import org.apache.ws.commons.schema.XmlSchemaAnnotation;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaDocumentation;
import org.apache.ws.commons.schema.XmlSchemaForm;
import org.apache.ws.commons.schema.XmlSchemaSerializer;
import org.apache.ws.commons.schema.utils.NamespaceMap;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Helpers for building the XML schema representation of a document definition.
 */
public class SchemaGeneratorUtil {
	
	public static final String NAMESPACE = "iip";
	public static final String NAMESPACE_PREFIX = "iip";
	
	/**
	 * Each call uses a fresh collection, so generated schemas share no state; target namespace and
	 * prefix are both "iip", and qualified forms make local elements and attributes carry that
	 * namespace.
	 */
	public static XmlSchema getNamespaceSchema() {
		XmlSchemaCollection schemaCollection = new XmlSchemaCollection();
		XmlSchema schema = new XmlSchema(NAMESPACE, schemaCollection);
		schema.setElementFormDefault(XmlSchemaForm.QUALIFIED);
		schema.setAttributeFormDefault(XmlSchemaForm.QUALIFIED);
		NamespaceMap namespaceMap = new NamespaceMap();
		namespaceMap.add(NAMESPACE_PREFIX, NAMESPACE);
		schema.setNamespaceContext(namespaceMap);
		return schema;
	}
	
	/**
	 * Wraps the text in a one-node NodeList as the documentation markup; carriage returns are
	 * stripped, so CRLF line breaks become LF.
	 */
	public static void addDocumentation(Document schemaDoc, XmlSchemaAnnotated elem, String doc) 
	throws XmlSchemaSerializer.XmlSchemaSerializerException {
		
		XmlSchemaDocumentation xmlSchemaDoc = new XmlSchemaDocumentation();
		final Text commentNode = schemaDoc.createTextNode(doc.replaceAll("\r", ""));		
		NodeList markup = new NodeList() {
			
			@Override
			public Node item(int index) {
				if (index == 0) return commentNode;
				return null;
			}
			
			@Override
			public int getLength() {
				return 1;
			}
		};		
		xmlSchemaDoc.setMarkup(markup);		
		// The annotation is created only when absent, so repeated calls on one component append
		// further documentation items.
		if (elem.getAnnotation() == null) elem.setAnnotation(new XmlSchemaAnnotation());
		elem.getAnnotation().getItems().add(xmlSchemaDoc);
	}

}
