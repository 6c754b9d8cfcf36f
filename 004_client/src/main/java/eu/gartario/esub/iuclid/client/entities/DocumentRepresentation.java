package eu.gartario.esub.iuclid.client.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import eu.gartario.esub.iuclid.client.entities.details.DocumentDetails;
import eu.gartario.esub.iuclid.util.IdHelper;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A secured representation of an entity or document. details is written out but never read in,
 * since its type depends on the definition.
 */
@NoArgsConstructor
@Getter
@Setter
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentRepresentation {

    /** Key, "uuid/0" or a bare uuid. */
    private String key;

    private String definition;

    private String name;

    private DocumentRepresentation parentDocumentRepresentation;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private DocumentDetails details;

    /**
     * Derived from key on each call and never serialized, so only key travels.
     */
    @XmlTransient
    @JsonIgnore
    public String getId() {
        return IdHelper.getIdFromKey(key);
    }

}
