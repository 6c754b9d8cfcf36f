/*
 * Kinds of progress that an importer reports to an ImporterObserver.
 */
package eu.gartario.esub.iuclid.io;

public enum ImporterEvent {
	META, JOBS, INVENTORY_REF, DOCUMENT_REF
}
