package eu.gartario.esub.iuclid.client.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

/**
 * Pairs a parsed header with the body kept as an unparsed string, plus the raw JSON node it came
 * from.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DocumentEnvelope {
  /**
   * Excluded from both XML and JSON output, so raw never round-trips. It stays null when the bean
   * constructor is used and is set only by the three-argument constructor.
   */
  @XmlTransient @JsonIgnore
  private JsonNode raw;
  private DocumentHeader header;
  private String body;

  /**
   * Instantiates a new document envelope.
   */
  public DocumentEnvelope() {
    // Empty bean constructor, needed for JSON-parsing
  }

  /**
   * Instantiates a new document envelope.
   *
   * @param envelope
   *          the envelope
   * @param header
   *          the header
   * @param body
   *          the body
   */
  public DocumentEnvelope(JsonNode envelope, DocumentHeader header, String body) {
    this.raw = envelope;
    this.header = header;
    this.body = body;
  }

  /**
   * Gets the header.
   *
   * @return header
   */
  public DocumentHeader getHeader() {
    return header;
  }

  /**
   * Sets the header.
   *
   * @param header
   *          the new header
   */
  public void setHeader(DocumentHeader header) {
    this.header = header;
  }

  /**
   * Gets the body.
   *
   * @return body
   */
  public String getBody() {
    return body;
  }

  /**
   * Sets the body.
   *
   * @param body
   *          the new body
   */
  public void setBody(String body) {
    this.body = body;
  }

  /**
   * Returns the raw EnvelopeNode of this {@link DocumentEnvelope} as a {@link JsonNode}.
   *
   * @return the document
   */
  @XmlTransient @JsonIgnore
  public JsonNode getRaw() {
    return raw;
  }
}
