/*
 * Carries the fields of a REST error answer for JSON and for JAXB XML binding, which reads the
 * fields directly. The causing throwable is held only in memory.
 */
package eu.gartario.esub.iuclid.exceptions;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.List;

/**
 * REST error body; also kept in a job's error. The throwable is never serialized.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class IuclidErrorResponse {
  /**
   * Excluded from Jackson, JAXB and Java serialization, so only the plain fields below leave the
   * process.
   */
  @JsonIgnore
  @XmlTransient
  private transient Throwable throwable;
  private int statusCode;
  private String exception;
  private int errorCode;
  private String message;
  private List<String> details;
  /**
   * Starts empty, so getHints returns a list before any setter runs. details has no default and
   * stays null until set.
   */
  private List<String> hints = new ArrayList<>();

  public IuclidErrorResponse() {
    // Empty bean constructor, needed for JSON-parsing
  }

  /**
   * Leaves details null and hints empty. The throwable is reachable only inside this object, since
   * no getter exposes it.
   */
  public IuclidErrorResponse(Throwable throwable, int statusCode, String exception, int errorCode, String message) {
    this.throwable = throwable;
    this.statusCode = statusCode;
    this.exception = exception;
    this.errorCode = errorCode;
    this.message = message;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public void setStatusCode(int statusCode) {
    this.statusCode = statusCode;
  }

  public String getException() {
    return exception;
  }

  public void setException(String exception) {
    this.exception = exception;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public void setErrorCode(int errorCode) {
    this.errorCode = errorCode;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public List<String> getDetails() {
    return details;
  }

  public void setDetails(List<String> details) {
    this.details = details;
  }

  public List<String> getHints() {
    return hints;
  }

  public void setHints(List<String> hints) {
    this.hints = hints;
  }
}
