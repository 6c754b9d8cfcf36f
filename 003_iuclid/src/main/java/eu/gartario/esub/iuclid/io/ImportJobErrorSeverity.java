/*
 * Severity of an ImportJobError: FATAL for plain errors, EXPECTED when a known reason is attached.
 */
package eu.gartario.esub.iuclid.io;

public enum ImportJobErrorSeverity {
	FATAL,
	EXPECTED
}
