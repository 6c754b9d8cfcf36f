/*
 * Header of an entity document: id, key, type, optional type detail and name. JAXB binds the
 * package-private fields directly. Jackson builds instances through the Lombok builder, and the
 * setters allow in-place changes.
 */
package eu.gartario.esub.iuclid.client.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonDeserialize(builder = EntityDocumentHeader.EntityDocumentHeaderBuilder.class)
public class EntityDocumentHeader {

    /** Id. */
    String id;

    /** Key. */
    String key;

    /** Type. */
    String type;

    /** Type detail. */
    String typeDetail;

    /** Name. */
    String name;

    /**
     * Leaves id, key, detail and name null.
     */
    public EntityDocumentHeader(String type) {
        this.type = type;
    }

    @XmlTransient
    @JsonIgnore
    public String getTypeIdentifier() {
        // Reverses the split in DocumentNameIdentifier.toHeader. Type "X" with detail "Y" gives
        // "X.Y", and a null or empty detail gives "X".
        return getType() + (StringUtils.isEmpty(getTypeDetail()) ? "" : "."+ getTypeDetail());
    }

    /**
     * An empty prefix makes Jackson call the builder's id(...), key(...) and similar methods for
     * the matching JSON properties, then build().
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class EntityDocumentHeaderBuilder {
    }

}
