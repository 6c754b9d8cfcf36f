package eu.gartario.esub.iuclid.job;

/**
 * Represents the internal state of a job
 */
public enum JobStatus {

    /**
     * Freshly imported and not executed yet
     */
    NEW,

    /**
     * Before this job is executed, set as queued so that users are informed what is going on
     */
    QUEUED,

    /**
     * Currently gets executed, so no editing allowed
     */
    EXECUTE,

    /**
     * The job has been imported into IUCLID and was marked as to be created (no matter if it was a real creation or just forced)
     */
    CREATED,
    /**
     * The job has been merged with an existing document and has changes that need to be imported into IUCLID.
     */
    UPDATED,

    /**
     * The job has been merged with an existing document but has no changes that need to be imported into IUCLID.
     */
    NOCHANGE,
    

    /**
     * The job failed executing due to an importing error
     */
    ERROR_IMPORT,

    /**
     * The job failed executing because something went wrong
     */
    ERROR_EXECUTE

}
