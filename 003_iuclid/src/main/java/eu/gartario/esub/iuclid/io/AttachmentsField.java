/*
 * Pairs a parent object node with the list of attachment nodes placed under it, and exposes their
 * ids as text.
 */
package eu.gartario.esub.iuclid.io;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class AttachmentsField {

    private ObjectNode parent;
    private List<JsonNode> attachments;

    /**
     * The list is stored as given and changed in place by addAttachment, so callers must pass a
     * mutable list.
     */
    public AttachmentsField(ObjectNode parent, List<JsonNode> attachments) {
        this.parent = parent;
        this.attachments = attachments;
    }

    public ObjectNode getParent() {
        return parent;
    }

    public void setParent(ObjectNode parent) {
        this.parent = parent;
    }

    public List<JsonNode> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<JsonNode> attachments) {
        this.attachments = attachments;
    }

    public JsonNode getSingleAttachment() {
        // Throws IndexOutOfBoundsException when no attachment has been added yet.
        return attachments.get(0);
    }

    public void addAttachment(JsonNode attachment) {
        attachments.add(attachment);
    }

    public List<String> getAllAttachmentIds() {
        if (attachments == null) return new ArrayList<>();
        // Each node's asText value becomes its id; order and duplicates are kept.
        return attachments.stream().map(a -> a.asText()).collect(Collectors.toList());
    }
}
