/*
 * Generic base for WebSocket messages: a message type plus a subtype of type T; the connect, ping
 * and pong subclasses set the type.
 */
package eu.gartario.esub.iuclid.ws;

public abstract class WSMessage<T> {
  
  private WSMessageType type;
  private T subtype;

  public WSMessageType getType() {
    return type;
  }

  public void setType(WSMessageType type) {
    this.type = type;
  }

  public T getSubtype() {
    return subtype;
  }

  public void setSubtype(T subtype) {
    this.subtype = subtype;
  }

}
