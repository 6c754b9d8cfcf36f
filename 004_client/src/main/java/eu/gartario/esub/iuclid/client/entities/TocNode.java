/*
 * Builds a recursive table-of-contents tree in which each node holds child sections and its own
 * document slots. Jackson or JAXB fill it from parsed data, and addSection and addDocument grow it
 * in code. flatten walks the tree depth-first, parents before children, to give one list of every
 * node.
 */
package eu.gartario.esub.iuclid.client.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TocNode {
  private String code;
  private String title;
  private boolean reference;
  private boolean hidden;
  /**
   * Both lists stay null until they are set or first added to, so callers of the getters must
   * handle null.
   */
  private List<TocNode> sections;
  private List<TocDocument> documents;

  /**
   * Pre-order walk: for a root R with sections A (which has child A1) and B, the result is R, A,
   * A1, B. Documents are not included, and a cycle among sections would recurse without end.
   */
  public List<TocNode> flatten() {
    List<TocNode> flattenedNodes = new ArrayList<>();

    flattenedNodes.add(this);

    if (sections != null) {
      for (TocNode section : sections) {
        flattenedNodes.addAll(section.flatten());
      }
    }

    return flattenedNodes;
  }

  public void addSection(TocNode section) {
    if (sections == null) {
      sections = new ArrayList<>();
    }

    sections.add(section);
  }

  public void addDocument(TocDocument doc) {
    if (documents == null) {
      documents = new ArrayList<>();
    }

    documents.add(doc);
  }

  public String getCode() {
    return code;
  }

  public String getTitle() {
    return title;
  }

  public boolean isReference() {
    return reference;
  }

  public boolean isHidden() {
    return hidden;
  }

  public List<TocNode> getSections() {
    return sections;
  }

  public List<TocDocument> getDocuments() {
    return documents;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setReference(boolean reference) {
    this.reference = reference;
  }

  public void setHidden(boolean hidden) {
    this.hidden = hidden;
  }

  public void setSections(List<TocNode> sections) {
    this.sections = sections;
  }

  public void setDocuments(List<TocDocument> documents) {
    this.documents = documents;
  }

  @Override
  public String toString() {
    // Nested sections and documents print recursively through their own toString, so a deep tree
    // gives a long string.
    return "TocNode(code=" + this.getCode() + ", title=" + this.getTitle() + ", reference=" + this.isReference() + ", hidden=" + this.isHidden() + ", sections=" + this.getSections() + ", documents=" + this.getDocuments() + ")";
  }
}
