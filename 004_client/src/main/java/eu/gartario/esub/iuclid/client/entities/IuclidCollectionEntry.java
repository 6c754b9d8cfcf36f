package eu.gartario.esub.iuclid.client.entities;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.regex.Pattern;

/**
 * The Class IuclidCollectionEntry.
 *
 * @param <T>
 *          the type of the to-be-embedded java object
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class IuclidCollectionEntry<T> {
  /**
   * Same groups as URI_PATTERN but without ^/$ anchors or DOTALL.
   */
  public static final String URI_REGEX = "iuclid6:\\/(?<ds>.*?)\\/(?<et>.*?)\\/(?<eid>.*?)(\\/(?<dt>.*?)\\/(?<did>.*?))?";
  /**
   * Named groups for "iuclid6:/a/b/c/d/e" are ds=a, et=b, eid=c, dt=d, did=e. The lazy groups plus
   * the end anchor make the last segments land in dt/did. With four segments, eid absorbs the
   * remainder, e.g. "c/d".
   */
  public static final Pattern URI_PATTERN = Pattern.compile("^iuclid6:\\/(?<ds>.*?)\\/(?<et>.*?)\\/(?<eid>.*?)(\\/(?<dt>.*?)\\/(?<did>.*?))?$", Pattern.DOTALL);
  private String uri;
  private T representation;

  /**
   * Instantiates a new IUCLID 6 dataset entry for collections (e.g. substances, mixtures...).
   */
  public IuclidCollectionEntry() {
    // Empty bean constructor, needed for JSON-parsing
  }

  /**
   * Gets the uri.
   *
   * @return the uri
   */
  public String getUri() {
    return uri;
  }

  /**
   * Sets the uri.
   *
   * @param uri
   *          the new uri
   */
  public void setUri(String uri) {
    this.uri = uri;
  }

  /**
   * Gets the representation.
   *
   * @return the representation
   */
  public T getRepresentation() {
    return representation;
  }

  /**
   * Sets the representation.
   *
   * @param representation
   *          the new representation
   */
  public void setRepresentation(T representation) {
    this.representation = representation;
  }

}
