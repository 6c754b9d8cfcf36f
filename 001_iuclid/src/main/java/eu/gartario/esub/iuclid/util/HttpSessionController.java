/*
 * Tracks HTTP sessions by id in one static map, which is filled when the container reports a
 * session created and emptied when it reports one destroyed. Each destruction also fires a CDI
 * event carrying the id after the entry is removed, so observers never find that id still present
 * through exists.
 */
package eu.gartario.esub.iuclid.util;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.event.Event;
import jakarta.inject.Inject;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.annotation.WebListener;
import jakarta.servlet.http.HttpSessionListener;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;
import java.util.Set;

import org.jboss.logging.Logger;

/**
 * This session controller may be used to see if a http session with a specified id actually exists.
 *
 */
@ApplicationScoped
@WebListener
public class HttpSessionController implements HttpSessionListener {

  private static final Logger LOGGER = Logger.getLogger(HttpSessionController.class);

  @Inject
  Event<SessionDestroyedEvent> sessionDestroyedEvt;

  /**
   * Static, so the static lookups see the same map whichever listener instance received the
   * events.
   */
  private static final Map<String, HttpSession> sessions = new ConcurrentHashMap<>();

  @Override
  public void sessionCreated(HttpSessionEvent se) {
    HttpSession session = se.getSession();
    LOGGER.debug("Session created: " + session.getId());
    sessions.put(session.getId(), session);
  }

  @Override
  public void sessionDestroyed(HttpSessionEvent se) {
    LOGGER.debug("Session destroyed: " + se.getSession().getId());
    sessions.remove(se.getSession().getId());
    sessionDestroyedEvt.fire(new SessionDestroyedEvent(se.getSession().getId()));
  }

  public static boolean exists(String sessionId) {
    return sessions.containsKey(sessionId);
  }

  /**
   * Returns the map's live key view, which keeps changing as sessions come and go.
   */
  public static Set<String> getSessionIds() {
    return sessions.keySet();
  }

}
