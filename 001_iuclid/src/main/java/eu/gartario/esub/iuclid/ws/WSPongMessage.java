/*
 * WebSocket message preset to type PONG, with a String subtype.
 */
package eu.gartario.esub.iuclid.ws;

public class WSPongMessage extends WSMessage<String> {

  public WSPongMessage() {
    this.setType(WSMessageType.PONG);
  }
}
