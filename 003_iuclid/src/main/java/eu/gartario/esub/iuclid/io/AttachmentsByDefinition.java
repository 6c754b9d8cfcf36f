/*
 * Groups attachment nodes under one definition node. addNode takes a parent/child pair and places
 * the child in the AttachmentsField whose parent matches, or in a new field. getAllAttachmentIds
 * gathers the text of every attachment across all fields into one set. The definition's "multiple"
 * flag decides whether a parent may collect more than one attachment.
 */
package eu.gartario.esub.iuclid.io;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class AttachmentsByDefinition {

    private JsonNode definition;
    private List<AttachmentsField> fields = new ArrayList<>();

    public List<AttachmentsField> getFields() {
        return fields;
    }

    public void setFields(List<AttachmentsField> fields) {
        this.fields = fields;
    }

    public AttachmentsByDefinition(JsonNode definition) {
        this.definition = definition;
    }

    public JsonNode getDefinition() {
        return definition;
    }

    public void setDefinition(JsonNode definition) {
        this.definition = definition;
    }

    public String getName() {
        // A definition without a "name" key makes get return null, so this call throws
        // NullPointerException.
        return definition.get("name").textValue();
    }

    public boolean isMultiple() {
        // An absent "multiple" key gives false, and so does a value that is not boolean, because
        // booleanValue returns false for it.
        return definition.has("multiple") && definition.get("multiple").booleanValue();
    }


    public void addNode(NodePair attachmentNode) {
        // find attachment parent and extend attachmentField if exists, if not create new one
        Optional<AttachmentsField> attField = fields.stream().filter(field -> field.getParent().equals(attachmentNode.getParent())).findFirst();
        // If the definition is not multiple, every call adds a new field even when a field with an
        // equal parent already exists, so each field then holds exactly one attachment.
        if (!attField.isPresent() || !isMultiple()) { // in our case only multiple can have many attachments per definition
            attField = Optional.of(new AttachmentsField(attachmentNode.getParent(), new ArrayList<>()));
            fields.add(attField.get());
        }
        attField.get().addAttachment(attachmentNode.getChild());
    }

    public Set<String> getAllAttachmentIds() {
        if (fields == null) return new HashSet<>();
        // Equal ids from different fields collapse into one set entry.
        return fields.stream().flatMap(f -> f.getAllAttachmentIds().stream()).collect(Collectors.toSet());
    }
}
