/*
 * Forwards importer events to one WebSocket session. Each call builds an ImporterWSMessage from
 * the event, an optional event id and progress amounts, serializes it with Jackson, and sends it
 * over the session's blocking basic remote if the session is still open.
 */
package eu.gartario.esub.iuclid.job;

import com.fasterxml.jackson.databind.ObjectMapper;

import eu.gartario.esub.iuclid.io.ImporterEvent;
import eu.gartario.esub.iuclid.io.ImporterObserver;

import jakarta.websocket.Session;

import org.jboss.logging.Logger;

public class ImporterWSObserver implements ImporterObserver {

    private static final Logger logger = Logger.getLogger(ImporterWSObserver.class);

    private Session wsSession;
    private ObjectMapper om = new ObjectMapper();

    public ImporterWSObserver(Session wsSession) {
        this.wsSession = wsSession;
    }

    /**
     * Shorthand for events with no progress: sends a null event id with current and max amounts
     * both 0.
     */
    public void next(ImporterEvent event) {
        next(event, null, 0, 0);
    }

    public void next(ImporterEvent event, String eventId, int currentAmount, int maxAmount) {
        ImporterWSMessage msg = new ImporterWSMessage();
        msg.setSubtype(event);
        msg.setEventId(eventId);
        msg.setCurrentAmount(currentAmount);
        msg.setMaxAmount(maxAmount);

        try {
            String msgStr = om.writeValueAsString(msg);
            // A session that has closed is skipped without any log entry.
            if (wsSession.isOpen()) {
                wsSession.getBasicRemote().sendObject(msgStr);
            }
        } catch (Exception e) {
            // Serialization or send failures are logged and not rethrown, so the importer calling
            // next carries on.
            logger.warn("Cannot send Importer WebSocket message to session " + wsSession.getId() + ": " + e.getMessage(), e);
        }
    }

}
