/*
 * Carries an attachment's key, MD5, MIME type, name and export flag; JAXB binds it by field and
 * Jackson by its getters, with Lombok generating the builder, constructors and accessors.
 */
package eu.gartario.esub.iuclid.client.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import eu.gartario.esub.iuclid.util.IdHelper;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class AttachmentInfo {

    /** Key. */
    private String key;

    /** Md5. */
    private String md5;

    /** MimeType. */
    private String mimeType;

    /** Name. */
    private String name;

    private boolean exportable;

    /**
     * This get-style accessor sits beside Lombok's isExportable and is hidden from both formats,
     * though JAXB still writes the field itself.
     */
    @XmlTransient
    @JsonIgnore
    public boolean getExportable() {
        return exportable;
    }

    /**
     * Derived from key through IdHelper on each call and never stored, so it follows key changes
     * and stays out of both formats.
     */
    @XmlTransient
    @JsonIgnore
    public String getId() {
        return IdHelper.getIdFromKey(key);
    }


}
