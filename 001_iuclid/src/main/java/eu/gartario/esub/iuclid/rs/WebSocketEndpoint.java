/*
 * Serves a websocket at "/ws" and also acts as its own endpoint configurator. Each session is
 * added to the WSSessionManager when it opens and removed when it closes. On open, a connect
 * message carrying the session id is sent as JSON. Any incoming text that parses as a
 * WSPingMessage gets a pong carrying the same session id, and other text is logged and ignored.
 */
package eu.gartario.esub.iuclid.rs;

import com.fasterxml.jackson.databind.ObjectMapper;

import eu.gartario.esub.iuclid.ws.WSConnectMessage;
import eu.gartario.esub.iuclid.ws.WSPingMessage;
import eu.gartario.esub.iuclid.ws.WSPongMessage;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import jakarta.websocket.OnClose;
import jakarta.websocket.OnError;
import jakarta.websocket.OnMessage;
import jakarta.websocket.OnOpen;
import jakarta.websocket.Session;
import jakarta.websocket.server.ServerEndpoint;
import jakarta.websocket.server.ServerEndpointConfig;

import java.util.Collection;

import org.jboss.logging.Logger;

/**
 * Endpoint for websocket messaging.
 *
 */
@ServerEndpoint(value = "/ws", configurator = WebSocketEndpoint.class)
@Singleton
public class WebSocketEndpoint extends ServerEndpointConfig.Configurator {

	private static final Logger logger = Logger.getLogger(WebSocketEndpoint.class);
	
	@Inject
	private WSSessionManager sessionMgr;

	/**
	 * A single ObjectMapper is shared by all sessions; Jackson mappers can serialize and parse
	 * from many threads once configured.
	 */
	private ObjectMapper om = new ObjectMapper();
	
	@OnOpen
	public void onOpen(Session session) {
		// The session is registered before the greeting is sent, so it stays registered even if
		// the send fails.
		sessionMgr.addSession(session);
		try {
			WSConnectMessage wsMsg = new WSConnectMessage();
			wsMsg.setSubtype(session.getId());
			session.getBasicRemote().sendObject(om.writeValueAsString(wsMsg));
		} catch (Exception e) {
			logger.warn("Cannot send WebSocket message: " + e.getMessage(), e);
		}
	}

	@OnClose
	public void onClose(Session session) {
		sessionMgr.removeSession(session);
	}

	@OnMessage
	public void onMessage(Session session, String message) {
		WSPingMessage ping = null; // only ping messages are expected
		try {
			// Text that cannot be mapped to WSPingMessage leaves ping null, and no reply is sent.
			ping = om.readValue(message, WSPingMessage.class);
		} catch (Exception e) {
			logger.warn("Could not parse WebSocket message: " + e.getMessage(), e);
		}

		if (ping != null) {
			// process ping - return pong
			try {
				WSPongMessage pong = new WSPongMessage();
				pong.setSubtype(session.getId());
				session.getBasicRemote().sendObject(om.writeValueAsString(pong));
			} catch (Exception e) {
				logger.warn("Cannot send WebSocket Pong message: " + e.getMessage(), e);
			}
		}

	}

	/**
	 * Errors are neither logged nor acted on; the session stays in the manager until onClose
	 * removes it.
	 */
	@OnError
	public void onError(Session session, Throwable throwable) {
		// do nothing
	}
	
	/**
	 * Returns whatever the session manager holds, i.e. the sessions opened and not yet closed.
	 */
	public Collection<Session> getSessions() {
		return sessionMgr.getSessions();
	}

}
