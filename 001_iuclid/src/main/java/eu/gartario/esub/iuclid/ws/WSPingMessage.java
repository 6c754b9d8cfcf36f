/*
 * WebSocket message preset to type PING, with a String subtype.
 */
package eu.gartario.esub.iuclid.ws;

public class WSPingMessage extends WSMessage<String> {

  public WSPingMessage() {
    this.setType(WSMessageType.PING);
  }
}
