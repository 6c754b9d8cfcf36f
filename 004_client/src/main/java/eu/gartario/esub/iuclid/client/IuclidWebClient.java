/*
 * Calls the IUCLID ext and web endpoints to read display names, help texts, and working contexts.
 * Each method builds a URL from settings, adds an Accept header and authorization, and sends the
 * request through executeRequest. It closes the response with try-with-resources and turns the
 * body into DTOs with the inherited ObjectMapper. The list calls share requestWebDocumentNameList,
 * which asks for the full list in the document-name format.
 */
package eu.gartario.esub.iuclid.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

import eu.gartario.esub.iuclid.client.dto.DocumentIdentifier;
import eu.gartario.esub.iuclid.client.dto.DocumentNameIdentifier;
import eu.gartario.esub.iuclid.client.dto.EntityDocumentHeader;
import eu.gartario.esub.iuclid.client.dto.NameInfo;
import eu.gartario.esub.iuclid.client.entities.IuclidCollection;
import eu.gartario.esub.iuclid.client.entities.IuclidCollectionEntry;
import eu.gartario.esub.iuclid.client.entities.IuclidEntityType;
import eu.gartario.esub.iuclid.exceptions.IuclidClientException;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class IuclidWebClient extends IuclidBaseClient {

	/**
	 * Sends a GET to raw/<entityType>/<id> with the web document-name Accept header and wraps the
	 * whole body text in a NameInfo.
	 */
	public NameInfo getEntityName(String entityType, String id) throws IuclidClientException {
		HttpUrl url = parseUrl(settings.getUrl() + this.baseExtUrl + "raw/" + entityType + "/" + id).newBuilder().build();
		Request request = buildRequestWithAuth(builder(url).addHeader("Accept", IuclidWebConstants.IUCLID_HEADER_WEB_DOCUMENT_NAME));
		try (Response response = executeRequest(request)) {
			return new NameInfo(response.body().string());
		} catch (IuclidClientException ex) {
			throw ex;
		} catch (Exception ex) {
			throwValueException(ex);
			return null;
		}

	}

	public NameInfo getEntityDocumentName(DocumentIdentifier docIdentifier) throws JsonProcessingException, IuclidClientException {
		return getEntityDocumentName(docIdentifier.getType().toString(), docIdentifier.getId(), docIdentifier.getDocType(), docIdentifier.getDocId());
	}

	public NameInfo getEntityDocumentName(String entityType, String entityId, String documentType, String documentId) throws IuclidClientException {
		HttpUrl url = parseUrl(settings.getUrl() + this.baseExtUrl + "raw/" + entityType + "/" + entityId + "/document/" + documentType + "/" + documentId).newBuilder().build();
		Request request = buildRequestWithAuth(builder(url).addHeader("Accept", IuclidWebConstants.IUCLID_HEADER_WEB_DOCUMENT_NAME));
		try (Response response = executeRequest(request)) {
			return new NameInfo(response.body().string());
		} catch (IuclidClientException ex) {
			throw ex;
		} catch (Exception ex) {
			throwValueException(ex);
			return null;
		}

	}
	
	/**
	 * Help texts come from the web app path rather than the ext API and use the DEFINITION read
	 * timeout. The body must be a JSON object with only string values.
	 */
	public Map<String, String> getFieldDescriptions(String documentType) throws IuclidClientException {
		HttpUrl url = parseUrl(settings.getUrl() + this.baseWebUrl + "assets/help-texts/" + documentType + ".json").newBuilder().build();
		Request request = buildRequestWithAuth(builder(url).addHeader("Accept", IuclidConstants.IUCLID_HEADER_JSON_PLAINTEXT_ALL));
		try (Response response = executeRequest(request, IuclidClientTimeoutType.DEFINITION)) {
			return objectMapper.readValue(response.body().string(), new TypeReference<Map<String, String>>() {
			});
		} catch (IuclidClientException ex) {
			throw ex;
		} catch (Exception ex) {
			throwValueException(ex);
			return null;
		}

	}

	public List<EntityDocumentHeader> getEntitiesByNameIdentifiers(IuclidEntityType entityType) throws IuclidClientException {
		return getEntityNameIdentifiers(entityType).stream().map(nid -> nid.toHeader()).collect(Collectors.toList());
	}

	public List<DocumentNameIdentifier> getEntityNameIdentifiers(IuclidEntityType entityType) throws IuclidClientException {
		return requestWebDocumentNameList(settings.getUrl() + this.baseExtUrl + "raw/" + entityType);
	}

	public List<EntityDocumentHeader> getEntityDocumentsByNameIdentifiers(IuclidEntityType entityType, String id) throws IuclidClientException {
		return getEntityDocumentNameIdentifiers(entityType, id).stream().map(nid -> nid.toHeader()).collect(Collectors.toList());
	}

	public List<DocumentNameIdentifier> getEntityDocumentNameIdentifiers(IuclidEntityType entityType, String id) throws IuclidClientException {
		// Every "/0" in the id is removed before it goes into the URL path.
		String entityDocIdUrl = settings.getUrl() + this.baseExtUrl + "raw/" + entityType + "/" + id.replace("/0", "") + "/documents";
		List<DocumentNameIdentifier> docNameIdList = requestWebDocumentNameList(entityDocIdUrl);
		// remove parent document
		return docNameIdList.stream().filter(nid -> !entityType.toString().equals(nid.getDocType()) && !id.equals(nid.getDocId())).collect(Collectors.toList());
	}

	/**
	 * Queries the IuclidWebProject list for one entity using the project filter and
	 * submission-type formatter. It returns the string representation of each result and an empty
	 * list when the response has no body.
	 */
	public List<String> getUserWorkingContexts(String entityId) throws IuclidClientException {

		HttpUrl url = parseUrl(settings.getUrl() + baseExtUrl + "raw/IuclidWebProject").newBuilder()
				.addQueryParameter("entity", entityId)
				.addQueryParameter("filter", IuclidWebConstants.IUCLID_FILTER_PROJECT_QUERY)
				.addQueryParameter("formatter", IuclidWebConstants.IUCLID_FORMATTER_WEB_PROJECT_SUBMISSION_TYPE)
				.addQueryParameter("l", "-1")
				.build();

		Request request = buildRequestWithAuth(builder(url).addHeader("Accept", IuclidConstants.IUCLID_HEADER_JSON_PLAINTEXT_ALL));
		try (Response response = executeRequest(request)) {
			// executeRequest has already rejected statuses of 400 and above, so this only catches
			// other non-2xx codes such as redirects.
			if (!response.isSuccessful()) {
				throw new IuclidClientException("Failed to fetch user working contexts. HTTP Status: " + response.code());
			}
			ResponseBody body = response.body();
			if (body == null)
				return Collections.emptyList();
			try (InputStream bodyStream = body.byteStream()) {
				IuclidCollection<String> collection = objectMapper.readValue(
					bodyStream, new TypeReference<IuclidCollection<String>>() {}
				);
				return collection.getResults().stream()
						.map(IuclidCollectionEntry::getRepresentation)
						.collect(Collectors.toList());
			}
		} catch (IuclidClientException ex) {
			throw ex;
		} catch (Exception ex) {
			throwValueException(ex);
		}

		// throwValueException always throws, so this line is reached only if the try returns no
		// value, which the code above never does.
		return Collections.emptyList();
	}

	/**
	 * Adds l=-1 and the web document-name formatter to the URL, reads the body as a collection of
	 * string entries, and wraps each entry in a DocumentNameIdentifier.
	 */
	private List<DocumentNameIdentifier> requestWebDocumentNameList(String listUrl) throws IuclidClientException {

		HttpUrl url = parseUrl(listUrl).newBuilder()
				.addQueryParameter("l", "-1")
				.addQueryParameter("formatter", IuclidWebConstants.IUCLID_FORMATTER_WEB_DOCUMENT_NAME)
				.build();
		Request request = buildRequestWithAuth(builder(url).addHeader("Accept", IuclidWebConstants.IUCLID_HEADER_WEB_DOCUMENT_NAME));

		IuclidCollection<String> collection = null;

		try (Response response = executeRequest(request); InputStream bodyStream = response.body().byteStream()) {
			collection = objectMapper.readValue(bodyStream, new TypeReference<IuclidCollection<String>>() {
			});
		} catch (IuclidClientException ex) {
			throw ex;
		} catch (Exception ex) {
			throwValueException(ex);
		}
		// collection is set here because every failure path above throws.
		return collection.getResults().stream().map(ice -> new DocumentNameIdentifier(ice)).toList();

	}

}
