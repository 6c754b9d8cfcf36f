package eu.gartario.esub.iuclid.definition;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

/**
 * Turns JSON import content into XML text for the import schema validation.
 */
public class ContentSchemaValidator {

  private final XmlMapper xmlMapper = new XmlMapper();

  /**
   * Arrays become repeated elements. The root element gets the iip namespace the schema expects.
   */
  public String toXml(String rootName, JsonNode root) throws JsonProcessingException {
    String xml = xmlMapper.writer().withRootName(rootName).writeValueAsString(root);
    return xml.replaceFirst("<" + rootName + ">", "<" + rootName + " xmlns=\"iip\">");
  }
}
