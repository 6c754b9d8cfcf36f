/*
 * Supplies an error's numeric id, message pattern and optional hint.
 */
package eu.gartario.esub.iuclid.exceptions;

public interface IIEFError {
    int getId();
    String getMessage();
    String getHint();
}
