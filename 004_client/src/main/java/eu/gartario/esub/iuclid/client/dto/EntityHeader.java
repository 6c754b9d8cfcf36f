package eu.gartario.esub.iuclid.client.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import eu.gartario.esub.iuclid.client.entities.DocumentHeader;
import eu.gartario.esub.iuclid.client.entities.IuclidEntityType;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

/**
 * Header of an entity as held by a job. type is the full type identifier, e.g.
 * "ENDPOINT_STUDY_RECORD.Density", and is never split.
 */
@NoArgsConstructor
@Getter
@Setter
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class EntityHeader {

    private String id;

    private String type;

    private String typeDetail;

    private String identifier;

    private String name;

    public EntityHeader(String type) {
        this.type = type;
    }

    /**
     * Overload for the enum; Jackson still binds type through the String setter.
     */
    public void setType(IuclidEntityType type) {
        this.type = type == null ? null : type.toString();
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Definition is type plus "." and typeDetail when set; the key is id plus "/0" when id is set.
     */
    public DocumentHeader toDocumentHeader() {
        DocumentHeader header = new DocumentHeader();
        header.setDefinition(type + (StringUtils.isEmpty(typeDetail) ? "" : "." + typeDetail));
        header.setName(name);
        if (id != null) {
            header.setKey(id + "/0");
        }
        return header;
    }

}
