/*
 * Callbacks for adding behaviour around entity and document reads, writes, exports and imports.
 * Each call receives the document header and the JSON as a Jackson ObjectNode, which is a mutable
 * node type. Only the put hooks may throw IuclidClientException.
 */
package eu.gartario.esub.iuclid.client;

import com.fasterxml.jackson.databind.node.ObjectNode;

import eu.gartario.esub.iuclid.client.entities.DocumentHeader;
import eu.gartario.esub.iuclid.client.entities.IuclidEntityType;
import eu.gartario.esub.iuclid.exceptions.IuclidClientException;

public interface IuclidClientInterceptor {

	void interceptGetEntity(IuclidEntityType entityType, DocumentHeader documentHeader, ObjectNode entity);

	void interceptGetDocument(String entityId, DocumentHeader documentHeader, ObjectNode document);

	void interceptPutEntity(IuclidEntityType entityType, DocumentHeader documentHeader, ObjectNode body) throws IuclidClientException;

	void interceptPutDocument(String entityId, DocumentHeader documentHeader, ObjectNode body, String headers) throws IuclidClientException;

	void interceptExportDefinition(ObjectNode definition);

	void interceptExport(DocumentHeader documentHeader, ObjectNode document);

	void interceptImport(DocumentHeader documentHeader, ObjectNode document);

}
