/*
 * WebSocket message of type EXPORT that adds two int counts to the inherited ExporterEvent
 * payload; FIELD access makes JAXB bind those two fields directly rather than going through the
 * accessors.
 */
package eu.gartario.esub.iuclid.job;

import eu.gartario.esub.iuclid.io.ExporterEvent;
import eu.gartario.esub.iuclid.ws.WSMessage;
import eu.gartario.esub.iuclid.ws.WSMessageType;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ExporterWSMessage extends WSMessage<ExporterEvent> {

    private int currentAmount;
    private int maxAmount;

    /**
     * The type is set here, so every instance is EXPORT, including one that JAXB creates through
     * this constructor.
     */
    public ExporterWSMessage() {
        this.setType(WSMessageType.EXPORT);
    }

    public int getCurrentAmount() {
        return this.currentAmount;
    }

    public int getMaxAmount() {
        return this.maxAmount;
    }

    public void setCurrentAmount(int currentAmount) {
        this.currentAmount = currentAmount;
    }

    public void setMaxAmount(int maxAmount) {
        this.maxAmount = maxAmount;
    }

}
