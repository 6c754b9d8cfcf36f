/*
 * Lists the two import selection kinds, UPLOAD and SERVER.
 */
package eu.gartario.esub.iuclid.job;

public enum ImportSelectionType {
    UPLOAD, SERVER
}
