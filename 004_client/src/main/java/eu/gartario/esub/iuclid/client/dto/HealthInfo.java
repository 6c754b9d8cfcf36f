/*
 * Bean for the health reply, holding one flag.
 */
package eu.gartario.esub.iuclid.client.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@Getter
@Setter
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class HealthInfo {

    /**
     * As a primitive, the flag defaults to false when the reply leaves it out, and it is never
     * null.
     */
    private boolean healthy;

}
