/*
 * Holds a JAXB-annotated export summary: id, type, whether the parent is included, and counts of
 * documents and attachments, as filled in by ExportPackage.getToken. Field access makes JAXB bind
 * the private fields directly rather than going through the getters and setters.
 */
package eu.gartario.esub.iuclid.job;

import eu.gartario.esub.iuclid.io.ImportExportType;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ExportToken {

    private String id;
    private ImportExportType type;
    private boolean withParent;
    /**
     * An int because it is filled from List.size().
     */
    private int documents;
    /**
     * A long because it is filled from Stream.count().
     */
    private long attachments;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ImportExportType getType() {
        return this.type;
    }

    public void setType(ImportExportType type) {
        this.type = type;
    }

    public int getDocuments() {
        return this.documents;
    }

    public void setDocuments(int documents) {
        this.documents = documents;
    }

    public boolean isWithParent() {
        return this.withParent;
    }

    public void setWithParent(boolean withParent) {
        this.withParent = withParent;
    }

    public long getAttachments() {
        return this.attachments;
    }

    public void setAttachments(long attachments) {
        this.attachments = attachments;
    }

}
