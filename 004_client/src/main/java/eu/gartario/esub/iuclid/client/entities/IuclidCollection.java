package eu.gartario.esub.iuclid.client.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

/**
 * A data-server collection: totalCount counts all matches before the limit cut, results holds the
 * returned entries.
 *
 * @param <T>
 *          the type of the embedded representations
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class IuclidCollection<T> {
  private int totalCount;
  private List<IuclidCollectionEntry<T>> results = new ArrayList<>();

  public IuclidCollection() {
    // Empty bean constructor, needed for JSON-parsing
  }

  public int getTotalCount() {
    return totalCount;
  }

  public void setTotalCount(int totalCount) {
    this.totalCount = totalCount;
  }

  public List<IuclidCollectionEntry<T>> getResults() {
    return results;
  }

  public void setResults(List<IuclidCollectionEntry<T>> results) {
    this.results = results;
  }
}
