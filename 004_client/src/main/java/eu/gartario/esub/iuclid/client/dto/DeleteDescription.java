/*
 * Bean describing one deleted item. The three-argument constructor fills definition, id and name.
 * error stays null until it is set through the Lombok setter.
 */
package eu.gartario.esub.iuclid.client.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One item of a demo-mode delete; error stays null when the deletion succeeded.
 */
@NoArgsConstructor
@Getter
@Setter
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DeleteDescription {

    /**
     * Full type identifier. In the demo delete test the document's definition is listed before the
     * entity's "SUBSTANCE".
     */
    private String definition;

    private String id;

    private String name;

    private String error;

    public DeleteDescription(String definition, String id, String name) {
        this.definition = definition;
        this.id = id;
        this.name = name;
    }

}
