/*
 * WebSocket message preset to type CONNECT, with a String subtype.
 */
package eu.gartario.esub.iuclid.ws;

public class WSConnectMessage extends WSMessage<String> {
  
  public WSConnectMessage() {
    this.setType(WSMessageType.CONNECT);
  }
  
}
