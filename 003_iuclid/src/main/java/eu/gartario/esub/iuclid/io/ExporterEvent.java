/*
 * Progress phases reported to an ExporterObserver; Exporter sends ENTITIES, DOCUMENTS and DOCREF.
 */
package eu.gartario.esub.iuclid.io;

public enum ExporterEvent {
	COLLECT,
	ATTACHMENT,
	DOCUMENTS,
	ENTITIES,
	DOCREF;
	
}
