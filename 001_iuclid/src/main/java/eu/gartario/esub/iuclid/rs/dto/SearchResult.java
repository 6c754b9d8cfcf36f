package eu.gartario.esub.iuclid.rs.dto;

import eu.gartario.esub.iuclid.client.entities.DocumentRepresentation;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects results across several sub-searches. totalCount is the number of candidates of the
 * searched types, and searchCount is how many of them matched.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class SearchResult {

  private int totalCount = 0;
  private int searchCount = 0;
  private int limit;
  private List<DocumentRepresentation> results = new ArrayList<>();

  /**
   * The limit is only stored here. Neither this class nor addResults trims results to it.
   */
  public SearchResult(int limit) {
    this.limit = limit;
  }

  public SearchResult(SearchDescriptor searchDesc) {
    this(searchDesc.getLimit());
  }

  /**
   * Appends rather than replaces, and the counts add up. Totals 3 and then 5 give totalCount 8.
   */
  public void addResults(List<DocumentRepresentation> newResults, int newTotalCount,
      int newSearchCount) {
    results.addAll(newResults);
    totalCount += newTotalCount;
    searchCount += newSearchCount;
  }

  /**
   * The no-argument constructor is needed by JAXB. limit stays 0.
   */
  public SearchResult() {
    // empty
  }

  /**
   * @return the totalCount
   */
  public int getTotalCount() {
    return totalCount;
  }

  /**
   * @return the searchCount
   */
  public int getSearchCount() {
    return searchCount;
  }

  /**
   * @return the limit
   */
  public int getLimit() {
    return limit;
  }

  /**
   * @return the results
   */
  public List<DocumentRepresentation> getResults() {
    return results;
  }

  /**
   * @param totalCount the totalCount to set
   */
  public void setTotalCount(int totalCount) {
    this.totalCount = totalCount;
  }

  /**
   * @param searchCount the searchCount to set
   */
  public void setSearchCount(int searchCount) {
    this.searchCount = searchCount;
  }

  /**
   * @param limit the limit to set
   */
  public void setLimit(int limit) {
    this.limit = limit;
  }

  /**
   * @param results the results to set
   */
  public void setResults(List<DocumentRepresentation> results) {
    this.results = results;
  }

}
