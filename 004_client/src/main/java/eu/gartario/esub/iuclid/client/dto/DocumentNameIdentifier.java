/*
 * Pairs a parsed document URI from a collection entry with its display name. The instance then
 * converts into the two shapes used elsewhere: a header and a document representation.
 */
package eu.gartario.esub.iuclid.client.dto;

import eu.gartario.esub.iuclid.client.entities.DocumentRepresentation;
import eu.gartario.esub.iuclid.client.entities.IuclidCollectionEntry;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class DocumentNameIdentifier extends DocumentIdentifier {
    private String name;


    /**
     * The parent constructor parses the entry URI and throws IllegalArgumentException when it does
     * not match. The name is the entry's representation and may be null.
     */
    public DocumentNameIdentifier(IuclidCollectionEntry<String> documentNameEntry) {
        super(documentNameEntry.getUri());
        this.name = documentNameEntry.getRepresentation();
    }

    public EntityDocumentHeader toHeader() {
        EntityDocumentHeader docHeader = new EntityDocumentHeader();
        docHeader.setId(getDocId());
        // The key is the document id with "/0" appended, while toRepresentation uses the bare id.
        docHeader.setKey(getDocId() + "/0");
        docHeader.setName(this.name == null ? getDocId() : this.name);
        // Only the first two dot-separated parts are kept: "A.B.C" gives type "A" and detail "B".
        // "A" alone leaves the detail unset.
        String[] typeSplit = getDocType().split("\\.");
        docHeader.setType(typeSplit[0]);
        if (typeSplit.length > 1) {
            docHeader.setTypeDetail(typeSplit[1]);
        }

        return docHeader;
    }

    /**
     * The definition falls back to the entity type when docType is null.
     */
    public DocumentRepresentation toRepresentation() {
        DocumentRepresentation docRep = new DocumentRepresentation();
        docRep.setDefinition(getDefinitionType());
        docRep.setName(getName());
        docRep.setKey(getDocId());

        return docRep;
    }
}
