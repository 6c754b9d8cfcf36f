/*
 * Holds one document ready for export: its id, header, type definition, JSON content and
 * attachment info keyed by string. The name is copied from the header when the object is built, so
 * later changes to the header do not update getName.
 */
package eu.gartario.esub.iuclid.io;

import com.fasterxml.jackson.databind.JsonNode;

import eu.gartario.esub.iuclid.DocumentDefinition;
import eu.gartario.esub.iuclid.client.dto.AttachmentInfo;
import eu.gartario.esub.iuclid.client.entities.DocumentHeader;

import java.util.HashMap;
import java.util.Map;

public class ExportDocument {
    String uuid;
    String name;
    DocumentHeader header;
    DocumentDefinition typeDefinition;
    JsonNode entity;
    Map<String, AttachmentInfo> attachments;

    public ExportDocument(String uuid, DocumentDefinition typeDefinition, DocumentHeader header, JsonNode entity) {
        // Starts with an empty, mutable HashMap for attachments.
        this(uuid, typeDefinition, header, entity, new HashMap<>());
    }
    public ExportDocument(String uuid, DocumentDefinition typeDefinition, DocumentHeader header,
                              JsonNode entity, Map<String, AttachmentInfo> attachments) {
        this.uuid = uuid;
        this.header = header;
        // The header must be non-null, since getName is called on it here.
        this.name = header.getName();
        this.typeDefinition = typeDefinition;
        this.entity = entity;
        this.attachments = attachments;
    }

    public String getUUID() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public DocumentHeader getHeader() {
        return header;
    }

    public DocumentDefinition getTypeDefinition() {
        return typeDefinition;
    }

    public JsonNode getEntity() {
        return entity;
    }

    public Map<String, AttachmentInfo> getAttachments() {
        return attachments;
    }


}
