package eu.gartario.esub.iuclid.client.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Body of every upload start request.
 */
@NoArgsConstructor
@Getter
@Setter
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AttachmentUploadInfo {

    private String name;

    private String mimeType;

    /** Sent as Content-Length of the upload. */
    private long size;

    /** An IuclidEntityType name, or a type identifier for attachments. */
    private String type;

    /** Definition path of the attachment field. */
    private String path;

}
