/*
 * Selects the read timeout that getClient applies to a request.
 */
package eu.gartario.esub.iuclid.client;

public enum IuclidClientTimeoutType {
    DEFAULT,
    HEALTH,
    DEFINITION
}
