/*
 * Plain bean for the parent's type, id and name, bound by Jackson and JAXB through its getters and
 * setters.
 */
package eu.gartario.esub.iuclid.io.xml;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * The parent entity in the meta. The order matches the sequence of the import schema types.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonPropertyOrder({ "type", "id", "name" })
public class XmlImportExportMetaParent {

    private String type;
    private String id;
    private String name;

    // The no-argument constructor lets Jackson and JAXB create the bean before filling it through
    // setters.
    public XmlImportExportMetaParent() {
    }

    // Sets all three values at once. No value is checked, so nulls pass through.
    public XmlImportExportMetaParent(String type, String id, String name) {
        this.type = type;
        this.id = id;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
