/*
 * Kinds of WebSocket message, held in the type field of WSMessage.
 */
package eu.gartario.esub.iuclid.ws;

public enum WSMessageType {
  CONNECT,
  CACHE, IMPORT, EXPORT, JOB, PING, PONG;
}
