/*
 * Registers open WebSocket sessions by their id in one concurrent map, and links each registered
 * id to an HTTP session id in a second. A link is stored only while its WebSocket session is
 * registered, and removing a session drops both entries.
 */
package eu.gartario.esub.iuclid.rs;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.websocket.Session;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the open WebSocket sessions by id and the HTTP session each one is linked to. Null ids are
 * ignored.
 */
@ApplicationScoped
public class WSSessionManager {

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> httpSessionIds = new ConcurrentHashMap<>();

    public void addSession(Session session) {
        // An id that is already present is replaced by the new session.
        sessions.put(session.getId(), session);
    }

    public void removeSession(Session session) {
        sessions.remove(session.getId());
        httpSessionIds.remove(session.getId());
    }

    public Collection<Session> getSessions() {
        // This is a live view of the map, not a copy, so later adds and removes show through it.
        return sessions.values();
    }

    public boolean containsSession(String wsSessionId) {
        return wsSessionId != null && sessions.containsKey(wsSessionId);
    }

    public Session getSession(String wsSessionId) {
        return wsSessionId == null ? null : sessions.get(wsSessionId);
    }

    public void linkHttpToWSSession(String wsSessionId, String httpSessionId) {
        if (wsSessionId != null && httpSessionId != null && sessions.containsKey(wsSessionId)) {
            httpSessionIds.put(wsSessionId, httpSessionId);
        }
    }

}
