/*
 * Forwards definition cache events to a single WebSocket session. Each event is wrapped with its
 * version in a CacheWSMessage, turned into a JSON string by Jackson and sent synchronously. The
 * observer's id is the session id, and serialization or send failures are only logged.
 */
package eu.gartario.esub.iuclid.definition;

import com.fasterxml.jackson.databind.ObjectMapper;

import eu.gartario.esub.iuclid.definition.cache.IuclidDefinitionCacheEvent;
import eu.gartario.esub.iuclid.definition.cache.IuclidDefinitionCacheObserver;

import jakarta.websocket.Session;

import org.jboss.logging.Logger;

/**
 * Definition cache observer that sends a WS message
 * on every cache event.
 */
public class CacheWSObserver implements IuclidDefinitionCacheObserver {

    private static final Logger logger = Logger.getLogger(CacheWSObserver.class);

    private Session wsSession;
    
    private ObjectMapper om;

    public CacheWSObserver(Session wsSession) {
        om = new ObjectMapper();
        this.wsSession = wsSession;
    }

    @Override
    public String getId() {
        return this.wsSession.getId();
    }

    @Override
    public void next(String version, IuclidDefinitionCacheEvent event) {
        CacheWSMessage msg = new CacheWSMessage();
        msg.setSubtype(event);
        msg.setVersion(version);
        try {
            String msgStr = om.writeValueAsString(msg);
            // A closed session drops the message without any error.
            if (wsSession.isOpen()) {
                wsSession.getBasicRemote().sendObject(msgStr);
            }
        }catch (Exception e) {
            logger.warn("Cannot send Cache WebSocket message to session " + getId() + ": " + e.getMessage(), e);
        }
    }

}
