/*
 * Turns exported documents into JSON by running the XML exporter first and then re-reading each
 * XML result as a Jackson tree. For each document it drops the schemaLocation entry, collects the
 * paths that may occur more than once (meta.custom plus the multiply defined paths of the
 * document's type definition, prefixed with "document."), and wraps single nodes at those paths
 * into one-element arrays. A repeated field then has the same array shape whether it occurred once
 * or many times. The tree is pretty-printed and stored under the same header as its XML source.
 */
package eu.gartario.esub.iuclid.io.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import eu.gartario.esub.iuclid.client.IuclidClient;
import eu.gartario.esub.iuclid.client.entities.DocumentHeader;
import eu.gartario.esub.iuclid.definition.IuclidDefinition;
import eu.gartario.esub.iuclid.definition.IuclidTypeIdentifier;
import eu.gartario.esub.iuclid.definition.util.DefinitionJsonUtil;
import eu.gartario.esub.iuclid.io.ExportDocument;
import eu.gartario.esub.iuclid.io.ExporterObserver;
import eu.gartario.esub.iuclid.io.xml.XmlExporter;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.ws.commons.schema.XmlSchemaSerializer;
import org.xml.sax.SAXException;

public class JsonExporter {
  private final IuclidDefinition definition;
  private final XmlExporter xmlExporter;
  private final ObjectMapper om = new ObjectMapper();
  /**
   * Parses the XML output into a tree; XML carries no array markers, so a field that occurs only
   * once comes back as a plain node, which convertToArrayNodes reshapes afterwards.
   */
  private final XmlMapper xm = new XmlMapper();

  public JsonExporter(IuclidClient iuclidClient, IuclidDefinition definition) {
    this.definition = definition;
    // The XML exporter does all fetching and serialization; this class only reshapes its output.
    this.xmlExporter = new XmlExporter(iuclidClient, definition);
  }

  public Map<DocumentHeader, String> generate(List<ExportDocument> exportDocs)
      throws IOException, XmlSchemaSerializer.XmlSchemaSerializerException, SAXException {
    return generate(exportDocs, null);
  }

  public Map<DocumentHeader, String> generate(ExporterObserver observer, List<ExportDocument> exportDocs)
          throws IOException, XmlSchemaSerializer.XmlSchemaSerializerException, SAXException {
    return generate(observer, exportDocs, null);
  }

  public Map<DocumentHeader, String> generate(List<ExportDocument> exportDocs, ExportDocument parent)
      throws IOException, XmlSchemaSerializer.XmlSchemaSerializerException, SAXException {
    return generate(null, exportDocs, parent);
  }

  /**
   * Observer and parent go unchanged to the XML exporter, and the shorter overloads pass null for
   * either; the result is a new map with the same headers as the XML result.
   */
  public Map<DocumentHeader, String> generate(ExporterObserver observer, List<ExportDocument> exportDocs, ExportDocument parent)
          throws IOException, XmlSchemaSerializer.XmlSchemaSerializerException, SAXException {
    Map<DocumentHeader, String> contentByHeader = xmlExporter.generate(observer, exportDocs, parent);
    Map<DocumentHeader, String> converted = new HashMap<>();

    for (Map.Entry<DocumentHeader, String> entry : contentByHeader.entrySet()) {
      String xmlContent = entry.getValue();
      // The cast requires each XML document's root to read as an object; any other root type fails
      // with a ClassCastException.
      ObjectNode rootNode = (ObjectNode) xm.readTree(xmlContent);
      // schemalocation is not required in json (just remove it after the xml parsing)
      rootNode.remove("schemaLocation");

      // gather the elements possibly defined multiple times to convert their nodes to array
      Set<String> multipleDefinedPaths = new HashSet<>();
      // add the "meta.custom" object
      multipleDefinedPaths.add("meta.custom");
      // get the paths defined multiple times in the document type definition
      IuclidTypeIdentifier docDefId = new IuclidTypeIdentifier(entry.getKey().getDefinition());
      JsonNode docDefContent = definition.getTypeDefinitions().get(docDefId);
      // Definition paths are relative to the document body, so they get the prefix that the
      // content tree has, e.g. "A.B" becomes "document.A.B".
      multipleDefinedPaths.addAll(
          DefinitionJsonUtil.getMultipleDefinitionPaths(docDefContent).stream().map(p -> "document." + p)
              .collect(Collectors.toSet()));

      // transform objects to list if they were defined multiple times
      convertToArrayNodes(multipleDefinedPaths, rootNode, null);

      String jsonContent = om.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode);
      converted.put(entry.getKey(), jsonContent);
    }
    return converted;
  }

  /**
   * Depth-first walk that builds each field's dotted path with joinPath; scalars end the
   * recursion. Example: {document:{X:{Y:1}}} with "document.X" in the set becomes
   * {document:{X:[{Y:1}]}}, and the walk goes on into {Y:1} under "document.X".
   */
  private void convertToArrayNodes(Set<String> multipleDefPaths, JsonNode parentNode,
      String parentPath) {
    if (!parentNode.isArray() && !parentNode.isObject()) {
      return;
    }
    if (parentNode.isObject()) {
      ObjectNode parentObject = (ObjectNode) parentNode;
      Iterator<String> fieldIter = parentObject.fieldNames();
      while (fieldIter.hasNext()) {
        String childName = fieldIter.next();
        String childPath = DefinitionJsonUtil.joinPath(parentPath, childName);
        JsonNode childNode = parentObject.get(childName);
        // Fields that are already arrays are left alone, since wrapping them again would nest one
        // array inside another.
        if (multipleDefPaths.contains(childPath) && !childNode.isArray()) {
          // Json content contains this node maybe multiple times => convert node to an array
          ArrayNode arrayChildNode = om.createArrayNode();
          arrayChildNode.add(childNode);
          // Only the value under an existing key is replaced, so the set of field names being
          // iterated stays the same.
          parentObject.set(childName, arrayChildNode);
        }
        // Recurses into the original child node, not the new wrapper array, so nested paths keep
        // the child's own path without an array level.
        convertToArrayNodes(multipleDefPaths, childNode, childPath);
      }
    } else if (parentNode.isArray()) {
      ArrayNode parentArray = (ArrayNode) parentNode;
      // items which are arrays => no changes on the parent path are necessary
      for (JsonNode arrayEntryNode : parentArray) {
        // Array entries keep the parent's path, so each entry of a repeated element is matched
        // against the element's path.
        convertToArrayNodes(multipleDefPaths, arrayEntryNode, parentPath);
      }
    }
  }
}
