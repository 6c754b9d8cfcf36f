/*
 * Contract for error codes pairing a numeric id, a message pattern and an HTTP status.
 */
package eu.gartario.esub.iuclid.exceptions;

import jakarta.ws.rs.core.Response;

public interface IIuclidError {
  int getId();

  String getMessage();

  Response.Status getResponseStatus();
}
