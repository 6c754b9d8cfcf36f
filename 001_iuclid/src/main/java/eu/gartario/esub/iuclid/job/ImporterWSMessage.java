/*
 * Carries importer progress to WebSocket clients. It is a WSMessage whose subtype is an
 * ImporterEvent, and its constructor fixes the message type to IMPORT. It adds an event id plus
 * current and maximum amounts; ImporterWSObserver fills these fields and serializes the message to
 * JSON.
 */
package eu.gartario.esub.iuclid.job;

import eu.gartario.esub.iuclid.io.ImporterEvent;
import eu.gartario.esub.iuclid.ws.WSMessage;
import eu.gartario.esub.iuclid.ws.WSMessageType;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ImporterWSMessage extends WSMessage<ImporterEvent> {

    /**
     * May be null: ImporterWSObserver's one-argument next sends a null id with both amounts at 0.
     */
    private String eventId;
    private int currentAmount;
    private int maxAmount;

    public ImporterWSMessage() {
        this.setType(WSMessageType.IMPORT);
    }

    public String getEventId() {
        return this.eventId;
    }

    public int getCurrentAmount() {
        return this.currentAmount;
    }

    public int getMaxAmount() {
        return this.maxAmount;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setCurrentAmount(int currentAmount) {
        this.currentAmount = currentAmount;
    }

    public void setMaxAmount(int maxAmount) {
        this.maxAmount = maxAmount;
    }

}
