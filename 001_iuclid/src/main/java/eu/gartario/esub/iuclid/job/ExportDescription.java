/*
 * Request body for creating an export, bound field by field by JAXB: the output format, the
 * documents to fetch, the size of the unfiltered selection, and whether the parent is exported
 * too.
 */
package eu.gartario.esub.iuclid.job;

import eu.gartario.esub.iuclid.client.dto.DocumentIdentifier;
import eu.gartario.esub.iuclid.io.ImportExportType;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

// Input
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ExportDescription {

    private ImportExportType type;
    /**
     * The first entry also determines the parent identifier.
     */
    private List<DocumentIdentifier> identifiers;
    /**
     * Compared with the number of identifiers to add an "8of20"-style suffix to filenames.
     */
    private int totalAmount;
    /**
     * Also decides whether the parent's attachments are collected and downloaded.
     */
    private boolean withParent;

    public ImportExportType getType() {
        return type;
    }

    public void setType(ImportExportType type) {
        this.type = type;
    }

    public List<DocumentIdentifier> getIdentifiers() {
        return identifiers;
    }

    public void setIdentifiers(List<DocumentIdentifier> identifiers) {
        this.identifiers = identifiers;
    }

    public int getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(int totalAmount) {
        this.totalAmount = totalAmount;
    }

    public boolean isWithParent() {
        return withParent;
    }

    public void setWithParent(boolean withParent) {
        this.withParent = withParent;
    }
}
