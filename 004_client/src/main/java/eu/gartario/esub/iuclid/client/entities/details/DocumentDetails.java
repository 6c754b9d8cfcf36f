package eu.gartario.esub.iuclid.client.entities.details;

//it is just a tag interface.
public interface DocumentDetails {

}
