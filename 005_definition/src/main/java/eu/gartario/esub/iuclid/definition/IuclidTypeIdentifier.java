/*
 * Splits a type identifier at its first dot into main type and subtype. It serves as a map key,
 * with equality and hash taken from the full identifier text only. It can be built from the text
 * itself, from a CSV TYPE row or from a document definition.
 */
package eu.gartario.esub.iuclid.definition;

import eu.gartario.esub.iuclid.DocumentDefinition;

/**
 * Type identifier of the form MAINTYPE[.subtype], e.g. ENDPOINT_STUDY_RECORD.Density. Equality uses
 * the identifier only.
 */
public class IuclidTypeIdentifier {

    private final String identifier;
    private final String maintype;
    private final String subtype;

    public IuclidTypeIdentifier(String identifier) {
        this.identifier = identifier;
        // Only the first dot splits. ENDPOINT_STUDY_RECORD.Density gives ENDPOINT_STUDY_RECORD and
        // Density, SUBSTANCE gives a null subtype, and a.b.c gives a and b.c. A null identifier
        // throws NullPointerException here.
        int dotIdx = identifier.indexOf('.');
        this.maintype = dotIdx < 0 ? identifier : identifier.substring(0, dotIdx);
        this.subtype = dotIdx < 0 ? null : identifier.substring(dotIdx + 1);
    }

    /**
     * Takes the identifier from a CSV TYPE row: ["TYPE", identifier, version, provider].
     */
    public IuclidTypeIdentifier(String[] typeLine) {
        // Only index 1 is read; a row with fewer than two cells throws
        // ArrayIndexOutOfBoundsException.
        this(typeLine[1]);
    }

    public IuclidTypeIdentifier(DocumentDefinition docDef) {
        this(docDef.getIdentifier());
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getMaintype() {
        return maintype;
    }

    public String getSubtype() {
        return subtype;
    }

    public boolean hasSubtype() {
        return subtype != null;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof IuclidTypeIdentifier && identifier.equals(((IuclidTypeIdentifier) obj).identifier);
    }

    @Override
    public int hashCode() {
        return identifier.hashCode();
    }

    @Override
    public String toString() {
        return identifier;
    }
}
