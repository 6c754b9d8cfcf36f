/*
 * Splits an entity or document URI into entity type, entity id, document type and document id.
 * When the URI names no document part, the entity itself counts as the document. The builder,
 * no-arg constructor and setters can leave the document fields null, so the accessors below allow
 * for that.
 */
package eu.gartario.esub.iuclid.client.dto;

import eu.gartario.esub.iuclid.client.entities.IuclidCollectionEntry;
import eu.gartario.esub.iuclid.client.entities.IuclidEntityType;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A simplified representation of IuclidCollectionEntry&lt;DocumentContent&gt;
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class DocumentIdentifier {

    /** Type. */
    private IuclidEntityType type;

    /** Id. */
    private String id;

    /** DocType. */
    private String docType;

    /** DocId. */
    private String docId;


    /**
     * Throws IllegalArgumentException when the URI does not match
     * IuclidCollectionEntry.URI_PATTERN. The named groups et, eid, dt and did supply the fields.
     */
    public DocumentIdentifier(String uri) {
        var uriMatcher = IuclidCollectionEntry.URI_PATTERN.matcher(uri);
        if (!uriMatcher.matches()) {
            throw new IllegalArgumentException("Identifier URI does not match iuclid6 pattern: " + uri);
        }

        // Enum valueOf throws if the et group is not an IuclidEntityType constant name.
        this.type = IuclidEntityType.valueOf(uriMatcher.group("et"));
        this.id = uriMatcher.group("eid");
        this.docType = uriMatcher.group("dt");
        // These defaults make a URI without dt or did point at the entity itself. Here docType
        // becomes type.toString() and docId becomes id, so isParentDocument returns true.
        this.docType = this.docType == null ? type.toString() : docType;
        this.docId = uriMatcher.group("did");
        this.docId = docId == null ? id : docId;
    }

    /**
     * Needed because builder- or setter-made instances may hold a null docType.
     */
    public String getDefinitionType() {
        return docType == null ? type.toString() : docType;
    }

    /**
     * Null parts, or a document type and id equal to the entity's own, mean the document is the
     * entity rather than a child of it.
     */
    public boolean isParentDocument() {
        return docType == null ||
            docId == null ||
            (docType.equals(type.toString()) && docId.equals(id));
    }
}
