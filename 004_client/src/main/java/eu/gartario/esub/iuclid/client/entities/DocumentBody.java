package eu.gartario.esub.iuclid.client.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * This class holds the whole body of the document in a specific java-object
 *
 * @param <T> Java object embedded in the body {@link #GeneralInfo}
 */
public class DocumentBody<T> {

    /** The body. */
    private T GeneralInfo;

    /**
     * Gets the body.
     *
     * @return the body
     */
    @JsonProperty("GeneralInfo")
    public T getGeneralInfo() {
        // The JsonProperty annotation keeps the JSON key as "GeneralInfo"; without it Jackson
        // would derive "generalInfo" from the getter name.
        return GeneralInfo;
    }

    /**
     * Sets the body.
     *
     * @param body the new body
     */
    public void setGeneralInfo(T body) {
        this.GeneralInfo = body;
    }

}
