package eu.gartario.esub.iuclid.client.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import eu.gartario.esub.iuclid.client.dto.EntityDocumentHeader;
import eu.gartario.esub.iuclid.util.IdHelper;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Element 0 of every envelope and the secured representation. Unknown properties are skipped, as
 * strict mappers read it and secured representations carry type-specific extras.
 */
@NoArgsConstructor
@Getter
@Setter
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentHeader {

    /** Key, "uuid/0". */
    private String key;

    /** Type identifier, e.g. "ENDPOINT_STUDY_RECORD.Density". */
    private String definition;

    private String name;

    private String creationTool;

    /** ISO-8601 with offset. */
    private String createdOn;

    /** ISO-8601 with offset; compared for soft locking. */
    private String modifiedOn;

    /** Template keys of an entity. */
    private List<String> templates;

    /** Parent entity of a document; null for entities. */
    private DocumentRepresentation parentDocumentRepresentation;

    /**
     * The key without "/0".
     */
    @XmlTransient
    @JsonIgnore
    public String getId() {
        return IdHelper.getIdFromKey(key);
    }

    /**
     * Bare uuid of the parent entity, or null without a parent.
     */
    @XmlTransient
    @JsonIgnore
    public String getParentId() {
        return parentDocumentRepresentation == null ? null : parentDocumentRepresentation.getId();
    }

    /**
     * Entity type name of the parent, or null without a parent.
     */
    @XmlTransient
    @JsonIgnore
    public String getParentDefinition() {
        return parentDocumentRepresentation == null ? null : parentDocumentRepresentation.getDefinition();
    }

    /**
     * Type is the definition up to the first dot, typeDetail the rest (null without a dot).
     */
    public EntityDocumentHeader toEntityDocumentHeader() {
        EntityDocumentHeader header = new EntityDocumentHeader();
        header.setId(getId());
        header.setKey(key);
        header.setName(name);
        if (definition != null) {
            int dot = definition.indexOf('.');
            header.setType(dot < 0 ? definition : definition.substring(0, dot));
            header.setTypeDetail(dot < 0 ? null : definition.substring(dot + 1));
        }
        return header;
    }

}
