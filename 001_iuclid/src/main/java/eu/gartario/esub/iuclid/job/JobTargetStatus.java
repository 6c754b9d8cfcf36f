package eu.gartario.esub.iuclid.job;

/**
 * Represents the anticipated action that will be performed by the job
 */
public enum JobTargetStatus {
    /**
     * should be imported as new document (users need to confirm this)
     */
    NEW,
    /**
     * should be merged to the one and only matching candidate present
     */
    UPDATE,
    /**
     * should be merged (and the user needs to confirm this decision)
     */
    MERGE;
}
