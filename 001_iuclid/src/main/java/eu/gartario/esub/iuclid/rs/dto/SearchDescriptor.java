package eu.gartario.esub.iuclid.rs.dto;

import eu.gartario.esub.iuclid.client.IuclidSearchAttribute;
import eu.gartario.esub.iuclid.client.entities.IuclidEntityType;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Request for a reference search. Type and path select the referencing field. Parent type and id
 * scope document searches. Source id is excluded from the results. Text and limit apply to every
 * search.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class SearchDescriptor {

  private String parentType;
  private String parentId;
  private String sourceId;
  private String type;
  private String path;
  private String text;
  /**
   * Defaults to 0 when not set. The value is passed on unchanged, and a document search with limit
   * 0 returns no documents.
   */
  private int limit;

  /**
   * Creates attributes for a search request of any entity type.
   */
  public IuclidSearchAttribute[] fillSearchAttributes(IuclidEntityType refEntityType) {
    List<IuclidSearchAttribute> searchAttributes = new ArrayList<>();
    // Each entity type is matched on its own name field. Every type except CONTACT and LITERATURE
    // also gets a doc.type filter with the enum constant name. A null refEntityType makes the
    // switch throw NullPointerException.
    switch (refEntityType) {
      case CONTACT:
        searchAttributes.add(new IuclidSearchAttribute("contact.last_name", text, true));
        break;
      case LEGAL_ENTITY:
        searchAttributes.add(new IuclidSearchAttribute("doc.type", refEntityType.name()));
        searchAttributes.add(new IuclidSearchAttribute("le.name", text, true));
        break;
      case REFERENCE_SUBSTANCE:
        searchAttributes.add(new IuclidSearchAttribute("doc.type", refEntityType.name()));
        searchAttributes.add(new IuclidSearchAttribute("ref_sub.name", text, true));
        break;
      case LITERATURE:
        searchAttributes.add(new IuclidSearchAttribute("lit.title", text, true));
        break;
      case SUBSTANCE:
        searchAttributes.add(new IuclidSearchAttribute("doc.type", refEntityType.name()));
        searchAttributes.add(new IuclidSearchAttribute("sub.chemical", text, true));
        break;
      case MIXTURE:
        searchAttributes.add(new IuclidSearchAttribute("doc.type", refEntityType.name()));
        searchAttributes.add(new IuclidSearchAttribute("mix.name", text, true));
        break;
      default:
        searchAttributes.add(new IuclidSearchAttribute("doc.type", refEntityType.name()));
        searchAttributes.add(new IuclidSearchAttribute("doc.name", text, true));
        break;
    }
    // The array holds one attribute for CONTACT and LITERATURE and two for every other type.
    return searchAttributes.toArray(IuclidSearchAttribute[]::new);
  }

  /**
   * @return the parentType
   */
  public String getParentType() {
    return parentType;
  }

  /**
   * @return the parentId
   */
  public String getParentId() {
    return parentId;
  }

  /**
   * @return the sourceId
   */
  public String getSourceId() {
    return sourceId;
  }

  /**
   * @return the type
   */
  public String getType() {
    return type;
  }

  /**
   * @return the path
   */
  public String getPath() {
    return path;
  }

  /**
   * @return the text
   */
  public String getText() {
    return text;
  }

  /**
   * @return the limit
   */
  public int getLimit() {
    return limit;
  }

  /**
   * @param parentType the parentType to set
   */
  public void setParentType(String parentType) {
    this.parentType = parentType;
  }

  /**
   * @param parentId the parentId to set
   */
  public void setParentId(String parentId) {
    this.parentId = parentId;
  }

  /**
   * @param sourceId the sourceId to set
   */
  public void setSourceId(String sourceId) {
    this.sourceId = sourceId;
  }

  /**
   * @param type the type to set
   */
  public void setType(String type) {
    this.type = type;
  }

  /**
   * @param path the path to set
   */
  public void setPath(String path) {
    this.path = path;
  }

  /**
   * @param text the text to set
   */
  public void setText(String text) {
    this.text = text;
  }

  /**
   * @param limit the limit to set
   */
  public void setLimit(int limit) {
    this.limit = limit;
  }

}
