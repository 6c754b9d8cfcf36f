/*
 * Unchecked exception that wraps an IIuclidError and builds its message from the error's pattern
 * and the given arguments. getErrorResponse lazily creates and caches a single IuclidErrorResponse
 * from the error's status, id and the built message, and adds hints from an IuclidClientException
 * cause.
 */
package eu.gartario.esub.iuclid.exceptions;

import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;

public class IuclidException extends RuntimeException {
  private static final long serialVersionUID = -3615353219057247083L;

  private final IIuclidError error;
  private IuclidErrorResponse response = null;

  public IuclidException(IIuclidError error) {
    super(error.getMessage());
    this.error = error;
  }

  public IuclidException(IIuclidError error, Throwable throwable) {
    super(error.getMessage(), throwable);
    this.error = error;
  }

  public IuclidException(IIuclidError error, Throwable throwable, String... args) {
    // Only a literal {0} triggers formatting, e.g. "IEF import failed: {0}" with "bad zip" gives
    // "IEF import failed: bad zip". Without {0}, the args are joined as "pattern - a, b", and
    // empty args still leave a trailing " - ".
    super(error.getMessage().contains("{0}") ? MessageFormat.format(error.getMessage(), (Object[]) args)
            : error.getMessage() + " - " + StringUtils.join(args, ", "), throwable);
    this.error = error;
  }

  public IuclidException(IIuclidError error, String... args) {
    this(error, null, args);
  }

  public IIuclidError getError() {
    return error;
  }

  public IuclidErrorResponse getErrorResponse() {
    if (response == null) {
      response = new IuclidErrorResponse(this, getError().getResponseStatus().getStatusCode(), getClass().getName(),
              getError().getId(), getMessage());
      if (getCause() instanceof IuclidClientException) {
        response.setDetails(((IuclidClientException) getCause()).getDetails());
      }

    }
    return response;
  }
}
