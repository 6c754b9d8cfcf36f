/*
 * Catalogue of error codes, each tying a numeric id to a message pattern and the HTTP status
 * reported to clients. Ids are grouped in ranges by area: 1000 internal, 2300–2400 persistence,
 * 3000–3201 jobs, 3300–3320 connection manager, 4000 import, 5000 export, 6000–6120 search,
 * 7000–7010 compare and 8000 admin export. IuclidException fills patterns that contain {0} through
 * MessageFormat, and appends the arguments after " - " for patterns that don't.
 */
package eu.gartario.esub.iuclid.exceptions;

import jakarta.ws.rs.core.Response;

public enum IuclidError implements IIuclidError {
  // internal
  IE_1000_GENERAL_ERROR(1000, "General error: <{0}>", Response.Status.INTERNAL_SERVER_ERROR),

  // persistence
  IE_2300_TRANSACTION_ROLLBACK(2300,
          "The request could not commit its transaction successfully and needed to be rolled back",
          Response.Status.INTERNAL_SERVER_ERROR),
  /**
   * Shares the 500 status with 2300; only the message text tells a timeout apart from a failed
   * commit.
   */
  IE_2301_TRANSACTION_INACTIVE(2301,
          "The request did not finish in a timely manner. The transaction could not be commited and needed to be rolled back",
          Response.Status.INTERNAL_SERVER_ERROR),
  /**
   * Persistence and constraint violations map to 400, unlike the transaction failures above, which
   * map to 500.
   */
  IE_2305_PERSISTENCE(2305, "The request caused a persistence error", Response.Status.BAD_REQUEST),
  IE_2310_UNSPECIFIED_CONSTRAINT(2310, "The request violates a constraint of the data model",
          Response.Status.BAD_REQUEST),
  IE_2311_UNIQUE_CONSTRAINT(2311, "The request violates a unique constraint of the data model",
          Response.Status.BAD_REQUEST),
  IE_2312_REFERENTIAL_INTEGRITY(2312, "The request violates the referential integrity of the data model",
          Response.Status.BAD_REQUEST),
  /**
   * This question is shown as it stands; since it has no {0}, any arguments passed through
   * IuclidException are appended after " - ".
   */
  IE_2400_DIRTY_WRITE(2400, "Save interrupted: Document in IUCLID is newer. Do you want to Cancel or Continue to Save?",
          Response.Status.BAD_REQUEST),

  // Iuclid Job
  IE_3000_IUCLID_JOB_ADD(3000, "Cannot add Iuclid job <{0}>: <{1}>", Response.Status.INTERNAL_SERVER_ERROR),
  /**
   * Two-placeholder patterns expect the item first and the reason second, e.g. args ("job42",
   * "timeout") give "Cannot send Iuclid job message <job42>: <timeout>".
   */
  IE_3010_IUCLID_JOB_MESSAGE(3010, "Cannot send Iuclid job message <{0}>: <{1}>",
          Response.Status.INTERNAL_SERVER_ERROR),
  IE_3100_IUCLID_JOB_EXECUTION(3100, "Job execution failed for <{0}>: <{1}>", Response.Status.INTERNAL_SERVER_ERROR),
  IE_3200_IUCLID_JOB_IMPORT_VALIDATION(3200, "IEF Import failed: error in validation of job data",
          Response.Status.BAD_REQUEST),
  IE_3201_IUCLID_JOB_IMPORT_VALIDATIONS(3201, "IEF Import failed: multiple errors in validation of job data",
          Response.Status.BAD_REQUEST),

  // Iuclid manager
  IE_3300_IUCLID_SESSION(3300, "IUCLID connection for given session identifier not found",
          Response.Status.INTERNAL_SERVER_ERROR),
  IE_3310_IUCLID_VERSION(3310, "IUCLID connection is not properly initialized. It is missing the IUCLID version.",
          Response.Status.INTERNAL_SERVER_ERROR),
  IE_3320_IUCLID_CACHE(3320, "IUCLID definition cache is missing for IUCLID version {0}",
          Response.Status.INTERNAL_SERVER_ERROR),

  // import
  IE_4000_IMPORT(4000, "IEF import failed: {0}", Response.Status.INTERNAL_SERVER_ERROR),
  // export
  IE_5000_EXPORT(5000, "IEF export failed: {0}", Response.Status.INTERNAL_SERVER_ERROR),

  // search
  IE_6000_SEARCH_DEFINITION(6000, "No such document definition exists: {0}", Response.Status.BAD_REQUEST),
  IE_6010_SEARCH_FIELD(6010, "No such field definition exists: {0}", Response.Status.BAD_REQUEST),
  IE_6100_SEARCH_DOC_REF(6100, "Search only supports searching by documentReference field definitions",
          Response.Status.BAD_REQUEST),
  IE_6120_SEARCH_DOC_REF_TYPE(6120, "Reference type is not a known IUCLID entity type: {0}", Response.Status.BAD_REQUEST),

  // compare
  IE_7000_COMPARE_LOAD(7000, "Could not load document <{0}> for comparison: {1}", Response.Status.BAD_REQUEST),
  IE_7010_COMPARE_TYPE(7010, "Cannot compare documents with different types: <{0}> vs. {1}", Response.Status.BAD_REQUEST),

  // admin export
  IE_8000_ADMIN_EXPORT(8000, "Admin export failed: {0}", Response.Status.INTERNAL_SERVER_ERROR);


  /**
   * Numeric code that IuclidException hands to IuclidErrorResponse and that is(int) compares
   * against.
   */
  private final int id;
  /**
   * Formatted with java.text.MessageFormat only when it contains {0}; MessageFormat treats single
   * quotes as escape characters, so an apostrophe added to such a pattern would be dropped from
   * the output.
   */
  private final String message;
  private final Response.Status status;

  IuclidError(final int id, final String message, final Response.Status status) {
    this.id = id;
    this.message = message;
    this.status = status;
  }

  /**
   * Tests a code by number, e.g. IE_2400_DIRTY_WRITE.is(2400) is true and is(2401) is false.
   */
  public boolean is(int id) {
    return this.id == id;
  }

  @Override
  public int getId() {
    return id;
  }

  @Override
  public String getMessage() {
    return message;
  }

  @Override
  public Response.Status getResponseStatus() {
    return status;
  }
}
