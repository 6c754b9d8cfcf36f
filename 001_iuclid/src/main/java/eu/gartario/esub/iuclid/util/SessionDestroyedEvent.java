/*
 * Immutable value holding the HTTP session id and, optionally, the WebSocket session id of an
 * ended session.
 */
package eu.gartario.esub.iuclid.util;

public class SessionDestroyedEvent {

  private final String wsSessionId;
  private final String httpSessionId;

  /**
   * Leaves the WebSocket id null.
   */
  public SessionDestroyedEvent(String httpSessionId) {
    this(httpSessionId, null);
  }
  
  public SessionDestroyedEvent(String httpSessionId, String wsSessionId) {
    this.httpSessionId = httpSessionId;
    this.wsSessionId = wsSessionId;
  }

  public String getWsSessionId() {
    return wsSessionId;
  }

  public String getHttpSessionId() {
    return httpSessionId;
  }
}
