/*
 * Forwards exporter progress to one WebSocket session. Each next call wraps the event and the
 * current and maximum amounts in an ExporterWSMessage, turns it into a JSON string with Jackson,
 * and sends it over the session's blocking basic remote.
 */
package eu.gartario.esub.iuclid.job;

import com.fasterxml.jackson.databind.ObjectMapper;

import eu.gartario.esub.iuclid.io.ExporterEvent;
import eu.gartario.esub.iuclid.io.ExporterObserver;

import jakarta.websocket.Session;

import org.jboss.logging.Logger;

public class ExporterWSObserver implements ExporterObserver {

    private static final Logger logger = Logger.getLogger(ExporterWSObserver.class);

    private Session wsSession;
    /**
     * Created once per observer and reused for every message.
     */
    private ObjectMapper om = new ObjectMapper();

    public ExporterWSObserver(Session wsSession) {
        this.wsSession = wsSession;
    }

    @Override
    public void next(ExporterEvent event, int currentAmount, int maxAmount) {
        ExporterWSMessage msg = new ExporterWSMessage();
        msg.setSubtype(event);
        msg.setCurrentAmount(currentAmount);
        msg.setMaxAmount(maxAmount);

        try {
            String msgStr = om.writeValueAsString(msg);
            // A session that has closed is skipped without any log entry.
            if (wsSession.isOpen()) {
                wsSession.getBasicRemote().sendObject(msgStr);
            }
        } catch (Exception e) {
            // Serialization or send failures are logged and not rethrown, so the exporter calling
            // next carries on.
            logger.warn("Cannot send Exporter WebSocket message to session " + wsSession.getId() + ": " + e.getMessage(), e);
        }
    }

}
