/*
 * Checked exception for failures of IUCLID client calls, optionally carrying the HTTP response
 * code and a code/message pair taken from the response body. A non-zero response code signals that
 * response details were supplied. getDetails turns known body codes into user-facing hints, which
 * IuclidException.getErrorResponse copies when this exception is its cause.
 */
package eu.gartario.esub.iuclid.exceptions;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class IuclidClientException extends Exception {
  private static final long serialVersionUID = 6559651716276789155L;

  private boolean ignore = false;
  /**
   * Zero is the "no response attached" sentinel that hasResponseDetails tests, so a real response
   * code of 0 would read as absent.
   */
  private int responseCode = 0;
  private String bodyCode;
  private String bodyMessage;


  public IuclidClientException(String message) {
    super(message);
  }

  public IuclidClientException(boolean ignore, String message) {
    super(message);
    this.ignore = ignore;
  }

  public IuclidClientException(Throwable throwable) {
    super(throwable);
  }

  public IuclidClientException(Throwable throwable, String... args) {
    super(StringUtils.join(args, ", "), throwable);
  }

  /**
   * The raw body ends up only in the message text; bodyCode stays null, so getDetails returns an
   * empty list for exceptions built this way.
   */
  public IuclidClientException(int code, String message, String body) {
    super(code + " - " + message + ": " + body);
    responseCode = code;
  }

  public IuclidClientException(int code, String message, String bodyCode, String bodyMessage) {
    super(code + " - " + message + ": " + bodyCode + " - " + bodyMessage);
    responseCode = code;
    this.bodyCode = bodyCode;
    this.bodyMessage = bodyMessage;
  }

  public boolean getIgnore() {
    return ignore;
  }

  public boolean hasResponseDetails() {
    return responseCode != 0;
  }

  public int getResponseCode() {
    return responseCode;
  }

  public String getBodyCode() {
    return bodyCode;
  }

  public String getBodyMessage() {
    return bodyMessage;
  }

  /**
   * Builds a new list on each call by matching bodyCode against the two known codes; a null or
   * unmatched code yields an empty list.
   */
  public List<String> getDetails() {
    List<String> details = new ArrayList<>();
    if ("DOC403".equals(bodyCode)) {
      details.add("Your IUCLID user is not authorized to access the specified resource.");
      details.add("You may need check your IUCLID permissions.");
    }
    if ("DOC404".equals(bodyCode)) {
      details.add("If an entity/document cannot be found, it may have been deleted in IUCLID in the meantime.");
      details.add("You may need to refresh to remove outdated content.");
    }
    return details;
  }
}
