package eu.gartario.esub.iuclid.job;

import eu.gartario.esub.iuclid.client.entities.IuclidEntityType;

import java.io.Serializable;

/**
 * Payload of the JMS message that hands a job to the MDB.
 */
public class JobMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private IuclidEntityType type;
    private String id;

    public IuclidEntityType getType() {
        return type;
    }

    public void setType(IuclidEntityType type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
