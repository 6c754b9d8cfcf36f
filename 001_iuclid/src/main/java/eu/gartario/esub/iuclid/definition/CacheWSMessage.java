/*
 * WebSocket message that carries a definition cache event as its subtype, together with the cache
 * version, and is bound field by field.
 */
package eu.gartario.esub.iuclid.definition;

import eu.gartario.esub.iuclid.definition.cache.IuclidDefinitionCacheEvent;
import eu.gartario.esub.iuclid.ws.WSMessage;
import eu.gartario.esub.iuclid.ws.WSMessageType;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CacheWSMessage extends WSMessage<IuclidDefinitionCacheEvent> {

    private String version; 

    /**
     * Setting the type here tags every instance as CACHE, including those made through the no-arg
     * constructor.
     */
    public CacheWSMessage() {
        setType(WSMessageType.CACHE);
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
