/*
 * Plain bean for the data server's about reply. Lombok adds a no-argument constructor, getters and
 * setters, JAXB binds the fields directly, and Jackson skips any property not declared here.
 */
package eu.gartario.esub.iuclid.client.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The data server's about reply; version names the definition cache directory.
 */
@NoArgsConstructor
@Getter
@Setter
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AboutInfo {

    private String type;

    private String name;

    private String description;

    /**
     * The connection test reads "9.0.0" here and expects the client's getVersion to report the
     * same value.
     */
    private String version;

}
