/*
 * Answers lookups for a document reference field. search reads the field's definition, then
 * queries each referenced type, either among the documents of a parent entity or among top-level
 * entities, and merges the results and counts. Each instance keeps two time-limited caches: each
 * parent's document list for sixty seconds and each entity type's total count for sixty minutes.
 * An expired entry is overwritten by the next call that finds it stale.
 */
package eu.gartario.esub.iuclid.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import eu.gartario.esub.iuclid.client.IuclidClient;
import eu.gartario.esub.iuclid.client.IuclidSearchAttribute;
import eu.gartario.esub.iuclid.client.dto.DocumentNameIdentifier;
import eu.gartario.esub.iuclid.client.entities.DocumentRepresentation;
import eu.gartario.esub.iuclid.client.entities.IuclidCollection;
import eu.gartario.esub.iuclid.client.entities.IuclidEntityType;
import eu.gartario.esub.iuclid.client.entities.IuclidItemType;
import eu.gartario.esub.iuclid.definition.IuclidDefinition;
import eu.gartario.esub.iuclid.definition.IuclidTypeIdentifier;
import eu.gartario.esub.iuclid.definition.util.DefinitionJsonUtil;
import eu.gartario.esub.iuclid.exceptions.IuclidClientException;
import eu.gartario.esub.iuclid.exceptions.IuclidError;
import eu.gartario.esub.iuclid.exceptions.IuclidException;
import eu.gartario.esub.iuclid.io.util.DocumentSearchUtil;
import eu.gartario.esub.iuclid.rs.dto.CachedData;
import eu.gartario.esub.iuclid.rs.dto.SearchDescriptor;
import eu.gartario.esub.iuclid.rs.dto.SearchResult;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class IuclidSearchClient {

  private final IuclidClient client;
  private final IuclidDefinition definition;

  public static final int CACHE_COUNT_LIFETIME_MINUTES = 60;
  /**
   * Per entity type, the total found by an empty-text search, stored with the time it was fetched.
   */
  private final Map<IuclidEntityType, CachedData<Integer>> cachedCounts =
      new ConcurrentHashMap<>();
  public static final int CACHE_DOCUMENTS_LIFETIME_SECONDS = 60;
  /**
   * Per parent id, the name, id and type of the documents under that parent, stored with the time
   * they were fetched.
   */
  private final Map<String, CachedData<List<DocumentNameIdentifier>>> cachedParentDocumentsById =
      new ConcurrentHashMap<>();

  public IuclidSearchClient(IuclidClient client, IuclidDefinition definition) {
    this.client = client;
    this.definition = definition;
  }

  /**
   * Performs a search for a specific document field.
   *
   * @return the {@code SearchResult} for the specified document query
   */
  public SearchResult search(SearchDescriptor searchDesc) throws IuclidClientException {
    final IuclidTypeIdentifier typeId = new IuclidTypeIdentifier(searchDesc.getType());
    JsonNode docDef = definition.getTypeDefinitions().get(typeId);
    // Fails with IE_6000 when the definition has no entry for the type, and with IE_6010 when the
    // path leads to no field within it.
    if (docDef == null) {
      throw new IuclidException(IuclidError.IE_6000_SEARCH_DEFINITION, typeId.getIdentifier());
    }
    JsonNode fieldDef = DefinitionJsonUtil.getEntryDefinition(docDef, searchDesc.getPath());
    if (fieldDef == null) {
      throw new IuclidException(IuclidError.IE_6010_SEARCH_FIELD, searchDesc.getPath());
    }
    // Only document reference fields can be searched, because their definition lists the
    // referenced types that the loop below walks.
    if (!IuclidItemType.DocumentReference.is(fieldDef.get("type").asText())) {
      throw new IuclidException(IuclidError.IE_6100_SEARCH_DOC_REF);
    }

    ArrayNode refTypes = (ArrayNode) fieldDef.get("referenceTypes");
    // Each referenced type's search gets the full limit and is added here uncut, so two referenced
    // types can yield up to twice the limit.
    SearchResult allResult = new SearchResult(searchDesc.getLimit());
    Pattern docNamePattern = DocumentSearchUtil.buildWildcardSearchPattern(searchDesc.getText());
    for (JsonNode refType : refTypes) {
      String refTypeStr = refType.asText();
      IuclidTypeIdentifier refTypeId = new IuclidTypeIdentifier(refTypeStr);
      SearchResult result;
      // Referenced types whose main type is a document are matched among the parent's documents;
      // all other types go to the entity search.
      if (IuclidEntityType.isDocument(refTypeId.getMaintype())) {
        result = searchDocuments(searchDesc, refTypeId, docNamePattern);
      } else {
        result = searchEntities(searchDesc, refTypeId);
      }
      allResult.addResults(result.getResults(), result.getTotalCount(), result.getSearchCount());
    }
    return allResult;
  }

  private SearchResult searchDocuments(SearchDescriptor searchDesc, IuclidTypeIdentifier refTypeId,
      Pattern docNamePattern) throws IuclidClientException {

    IuclidEntityType parentEntityType;
    try {
      // The parent type must exactly name an IuclidEntityType constant; any other text becomes
      // IE_6120.
      parentEntityType = IuclidEntityType.valueOf(searchDesc.getParentType());
    } catch (IllegalArgumentException e) {
      throw new IuclidException(IuclidError.IE_6120_SEARCH_DOC_REF_TYPE,
          searchDesc.getParentType());
    }

    boolean isCached = cachedParentDocumentsById.containsKey(searchDesc.getParentId());
    // An entry is stale once its timestamp plus sixty seconds lies before now. For example, a list
    // fetched at 10:00:00 is reused until 10:01:00 and refetched by the first call after that.
    boolean isCacheInvalid = isCached
        && cachedParentDocumentsById.get(searchDesc.getParentId()).getTimestamp()
            .plusSeconds(CACHE_DOCUMENTS_LIFETIME_SECONDS).isBefore(OffsetDateTime.now());
    if (!isCached || isCacheInvalid) {
      List<DocumentNameIdentifier> cachedDocuments = client.web().getEntityDocumentNameIdentifiers(
          parentEntityType, searchDesc.getParentId());
      cachedParentDocumentsById.put(searchDesc.getParentId(),
          new CachedData<>(OffsetDateTime.now(), cachedDocuments));
    }
    List<DocumentNameIdentifier> parentDocuments =
        cachedParentDocumentsById.get(searchDesc.getParentId()).getData();

    // The document the search starts from is dropped first. The main type must then equal the
    // referenced one, and the subtype is compared only when the reference names one, so a
    // reference without a subtype accepts every subtype.
    List<DocumentNameIdentifier> typeMatchingDocuments = parentDocuments.stream()
        .filter(doc -> !doc.getDocId().equals(searchDesc.getSourceId())).filter(doc -> {
          IuclidTypeIdentifier docTypeId = new IuclidTypeIdentifier(doc.getDocType());
          if (!docTypeId.getMaintype().equals(refTypeId.getMaintype())) {
            return false;
          }
          if (refTypeId.hasSubtype() && !refTypeId.getSubtype().equals(docTypeId.getSubtype())) {
            return false;
          }
          return true;
        }).toList();
    List<DocumentRepresentation> matchingDocuments =
        typeMatchingDocuments.stream().filter(doc -> docNamePattern.matcher(doc.getName()).matches())
            .map(DocumentNameIdentifier::toRepresentation).toList();

    // Both counts are taken before the limit is applied. For example, 10 documents of the type, 4
    // of them with matching names and a limit of 2 give 2 results, a total count of 10 and a
    // search count of 4.
    SearchResult result = new SearchResult(searchDesc.getLimit());
    result.addResults(matchingDocuments.stream().limit(searchDesc.getLimit()).toList(),
        typeMatchingDocuments.size(), matchingDocuments.size());
    return result;
  }

  private SearchResult searchEntities(SearchDescriptor searchDesc, IuclidTypeIdentifier refTypeId)
      throws IuclidClientException {
    // first, check the amount of available entities of this type
    IuclidEntityType refEntityType;
    try {
      refEntityType = IuclidEntityType.valueOf(refTypeId.getMaintype());
    } catch (IllegalArgumentException e) {
      throw new IuclidException(IuclidError.IE_6120_SEARCH_DOC_REF_TYPE, refTypeId.getIdentifier());
    }

    boolean isCached = cachedCounts.containsKey(refEntityType);
    boolean isCacheInvalid = isCached && cachedCounts.get(refEntityType).getTimestamp()
        .plusMinutes(CACHE_COUNT_LIFETIME_MINUTES).isBefore(OffsetDateTime.now());
    // On a cache miss or a stale entry, the total is refetched with empty text and limit 1,
    // because only the collection's total count is used.
    if (!isCached || isCacheInvalid) {
      // set the total count
      SearchDescriptor emptySearch = new SearchDescriptor();
      emptySearch.setLimit(1);
      emptySearch.setText("");
      IuclidSearchAttribute[] searchAttributes = emptySearch.fillSearchAttributes(refEntityType);

      // get the total amount of entities for the entity type
      IuclidCollection<Object> allColl =
          client.searchEntitiesRaw(refEntityType, searchAttributes, emptySearch.getLimit());
      cachedCounts.put(refEntityType, new CachedData<>(OffsetDateTime.now(), allColl.getTotalCount()));
    }

    // search the entity with the specific search criteria
    IuclidSearchAttribute[] searchAttributes = searchDesc.fillSearchAttributes(refEntityType);

    IuclidCollection<Object> collection =
        client.searchEntitiesRaw(refEntityType, searchAttributes, searchDesc.getLimit());

    List<DocumentRepresentation> docReps =
        collection.getResults().stream().map(client::convertToRepresentation)
            .filter(doc -> !Objects.equals(doc.getId(), searchDesc.getSourceId())).toList();
    // True when the source entity was among the returned rows and has been removed.
    boolean hasFilteredSource = docReps.size() != collection.getResults().size();


    // Both counts drop by one only when the source appeared in the returned rows. For example, a
    // cached total of 50 and a search total of 5 with the source present give 49 and 4.
    SearchResult result = new SearchResult(searchDesc.getLimit());
    // correct the search counts, to filter out the source document
    int totalCount =
        cachedCounts.get(refEntityType).getData() - (hasFilteredSource ? 1 : 0);
    int searchCount =
        collection.getTotalCount() - (hasFilteredSource ? 1 : 0);
    result.addResults(docReps, totalCount, searchCount);
    return result;
  }

}
