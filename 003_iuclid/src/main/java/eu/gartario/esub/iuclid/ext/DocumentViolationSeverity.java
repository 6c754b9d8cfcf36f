/*
 * Two levels; only ERROR makes DocumentViolations.hasErrors true.
 */
package eu.gartario.esub.iuclid.ext;

public enum DocumentViolationSeverity {
    WARNING,
    ERROR
}
