/*
 * Carries the metadata written at the top of each exported document, serialized by Jackson in the
 * fixed property order declared on the class, without dateFormat and processingHints. Every
 * constructor sets the format to XML. The short constructor adds no parent, the CREATE_REPLACE
 * action and an empty, mutable custom list, which XmlExporter fills before serializing.
 */
package eu.gartario.esub.iuclid.io.xml;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import eu.gartario.esub.iuclid.io.CommonImportExportMeta;
import eu.gartario.esub.iuclid.io.ImportActionTypes;
import eu.gartario.esub.iuclid.io.ImportExportType;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonPropertyOrder( { "type", "name", "version", "templateVersion", "iuclidVersion", "originId", "iuclidId", "parent", "action", "custom" })
@JsonIgnoreProperties({ "dateFormat", "processingHints" })
public class XmlImportExportMeta extends CommonImportExportMeta {

    private String type;
    private String name;
    private String originId;
    private String iuclidId;
    // Left out when null, so top-level entities are written without a parent element.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private XmlImportExportMetaParent parent;

    // Leaves every field except the format unset.
    public XmlImportExportMeta() {
        this.format = ImportExportType.XML;
    }

    public XmlImportExportMeta(String type, String name, String templateVersion, String iuclidVersion, String iuclidId) {
        // The version becomes "IIP " plus the iip.version system property, or "IIP unknown" when
        // the property is unset; originId stays null.
        this(type, name, "IIP " + System.getProperty("iip.version", "unknown"), templateVersion, iuclidVersion, iuclidId, null, ImportActionTypes.CREATE_REPLACE, new ArrayList<>());
    }

    public XmlImportExportMeta(String type, String name, String version, String templateVersion,
            String iuclidVersion, String iuclidId, XmlImportExportMetaParent parent, ImportActionTypes action, List<String> custom) {
        // Sets format again after the super call, so XML holds whatever the superclass constructor
        // assigned.
        super(version, templateVersion, iuclidVersion, null, action, custom);
        this.format = ImportExportType.XML;
        this.type = type;
        this.name = name;
        this.iuclidId = iuclidId;
        this.parent = parent;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIuclidId() {
        return iuclidId;
    }

    public void setIuclidId(String iuclidId) {
        this.iuclidId = iuclidId;
    }

    public String getOriginId() {
        return originId;
    }

    public void setOriginId(String originId) {
        this.originId = originId;
    }

    public XmlImportExportMetaParent getParent() {
        return parent;
    }

    public void setParent(XmlImportExportMetaParent parent) {
        this.parent = parent;
    }

}
