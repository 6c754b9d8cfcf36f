/*
 * Describes one export batch: its type, creation time, the parent's identifier and document,
 * whether the parent is included, the exported documents and a caller-supplied total. The
 * constructor stores what it is given and adds a creation timestamp, while the id comes from a
 * random UUID made when the object is built. getToken reduces the package to an ExportToken
 * summary that shares this id and carries counts in place of the documents themselves.
 */
package eu.gartario.esub.iuclid.job;

import eu.gartario.esub.iuclid.client.dto.DocumentIdentifier;
import eu.gartario.esub.iuclid.io.ExportDocument;
import eu.gartario.esub.iuclid.io.ImportExportType;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;

public class ExportPackage {

    /**
     * Generated per instance rather than passed in, so two packages built from identical arguments
     * still get different ids; getToken copies it so a token can be matched back to its package.
     */
    private String id = UUID.randomUUID().toString();
    private ImportExportType type;
    private OffsetDateTime created;
    private DocumentIdentifier parentIdentifier;
    private ExportDocument parent;
    private boolean withParent;
    private List<ExportDocument> documents;
    /**
     * Stored as given and never checked against documents.size(); getToken does not carry it into
     * the token.
     */
    private int totalAmount;

    public ExportPackage(
        ImportExportType type,
        DocumentIdentifier parentIdentifier,
        ExportDocument parent,
        boolean withParent,
        List<ExportDocument> documents,
        int totalAmount) {

        this.type = type;
        // Taken from the system clock at construction, not from the caller.
        this.created = OffsetDateTime.now();
        this.parentIdentifier = parentIdentifier;
        this.parent = parent;
        this.withParent = withParent;
        this.documents = documents;
        this.totalAmount = totalAmount;
    }

    public String getId() {
        return this.id;
    }

    public ImportExportType getType() {
        return this.type;
    }

    public OffsetDateTime getCreated() {
        return this.created;
    }

    public DocumentIdentifier getParentIdentifier() {
        return this.parentIdentifier;
    }

    public ExportDocument getParent() {
        return this.parent;
    }

    public boolean getWithParent() {
        return this.withParent;
    }

    public List<ExportDocument> getDocuments() {
        return this.documents;
    }

    public int getTotalAmount() {
        return totalAmount;
    }

    /**
     * Builds a fresh token on each call, so later changes to the documents list show up in the
     * next token.
     */
    public ExportToken getToken() {
        ExportToken token = new ExportToken();
        token.setId(this.id);
        token.setType(this.type);
        token.setWithParent(this.withParent);
        token.setDocuments(this.documents.size());
        // Counts every value in every document's attachments map, e.g. two documents holding 2 and
        // 3 attachments give 5; a null documents list or a null attachments map ends in a
        // NullPointerException.
        token.setAttachments(this.documents.stream().flatMap(doc -> doc.getAttachments().values().stream()).count());
        return token;
    }

}
