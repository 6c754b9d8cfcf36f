/*
 * Turns every exception that reaches the JAX-RS layer into an HTTP response with a JSON body.
 * toResponse tests the exception type in a fixed order. IuclidException and the IEF exceptions
 * carry their own status and body. Transaction and persistence failures are reclassified by
 * searching the cause chain for constraint violations and database errors. A
 * WebApplicationException keeps its own response, and anything else becomes a 500 that includes
 * the stack trace.
 */
package eu.gartario.esub.iuclid.exceptions;

import static eu.gartario.esub.iuclid.exceptions.IuclidError.IE_2300_TRANSACTION_ROLLBACK;
import static eu.gartario.esub.iuclid.exceptions.IuclidError.IE_2301_TRANSACTION_INACTIVE;
import static eu.gartario.esub.iuclid.exceptions.IuclidError.IE_2305_PERSISTENCE;
import static eu.gartario.esub.iuclid.exceptions.IuclidError.IE_2310_UNSPECIFIED_CONSTRAINT;
import static eu.gartario.esub.iuclid.exceptions.IuclidError.IE_2311_UNIQUE_CONSTRAINT;
import static eu.gartario.esub.iuclid.exceptions.IuclidError.IE_2312_REFERENTIAL_INTEGRITY;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.persistence.PersistenceException;
import jakarta.transaction.RollbackException;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import java.sql.SQLException;
import java.util.Optional;

import javax.validation.ConstraintViolationException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jboss.logging.Logger;
import org.jboss.resteasy.spi.DefaultOptionsMethodException;

/**
 * This class is responsible for mapping Exceptions thrown from eSUBs Rest endpoints to HTTP responses
 * with a JSON error body.
 * 
 */
@Provider
public class IuclidExceptionMapper implements ExceptionMapper<Exception> {

    private static Logger logger = Logger.getLogger(IuclidExceptionMapper.class);

    protected ObjectMapper objectMapper = new ObjectMapper().configure(
            DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            

    /**
     * Maps Exceptions to an HTTP response with a JSON error body.
     */
    @Override
    public Response toResponse(Exception e) {
        // The log level depends on the error: not-found logs at info, dirty write at warn, and all
        // others at error with the stack trace. The response always uses the error's own status.
        if (e instanceof IuclidException) {
            IuclidException mex = (IuclidException) e;
            if (Response.Status.NOT_FOUND == mex.getError().getResponseStatus()) {
                logger.info("NOT FOUND: " + e.getMessage());
            } else if (IuclidError.IE_2400_DIRTY_WRITE.is(mex.getError().getId())) {
                logger.warn("IE_2400_DIRTY_WRITE: " + e.getMessage());
            } else {
                logger.error("IuclidException", mex);
            }
            return buildBuilderExceptionResponse(mex);
        }

        if (e instanceof IEFException) {
            return Response.status(((IEFException) e).getErrorResponse().getStatusCode())
                    .entity(((IEFException) e).getErrorResponse())
                    .type(MediaType.APPLICATION_JSON)
                    .build();
        } 
        if (e instanceof IEFMultiException) {
            return Response.status(((IEFMultiException) e).getErrorResponse().getStatusCode())
                    .entity(((IEFMultiException) e).getErrorResponse())
                    .type(MediaType.APPLICATION_JSON)
                    .build();
        }
        if (e instanceof RollbackException) {
            // A message containing ARJUNA016102 maps to the transaction-inactive error before any
            // constraint check is made.
            if (e.getMessage() != null && e.getMessage().contains("ARJUNA016102")){
                return buildBuilderExceptionResponse(new IuclidException(IE_2301_TRANSACTION_INACTIVE, e));
            }
            // A constraint violation in the cause chain gives a specific constraint error;
            // otherwise a generic rollback error is used.
            return buildBuilderExceptionResponse(
                Optional.ofNullable(handleConstraintViolationException(e))
                    .orElseGet(() -> new IuclidException(IE_2300_TRANSACTION_ROLLBACK, e))
            );
        }
        if (e instanceof PersistenceException) {
            return buildBuilderExceptionResponse(
                Optional.ofNullable(handleConstraintViolationException(e))
                    .orElseGet(() -> new IuclidException(IE_2305_PERSISTENCE, e))
            );
        }

        // RESTEasy raises this for OPTIONS requests that have no explicit handler, and the mapper
        // answers them with an empty 200.
        if (e instanceof DefaultOptionsMethodException) {
            return Response.status(200).build();
        }

        if (e instanceof WebApplicationException) {
            WebApplicationException wex = (WebApplicationException) e;
            logger.info("Process WebApplicationException. " + wex.getMessage());
            return wex.getResponse();
        }

        // Client exceptions with response details get their own body. Those without details fall
        // through to the generic 500 below and are logged unless flagged as ignored.
        if (e instanceof IuclidClientException) {
            if (!((IuclidClientException) e).getIgnore()) {
                logger.error(e);
            } 
            if (((IuclidClientException) e).hasResponseDetails()) {
                return buildIuclidClientExceptionResponse((IuclidClientException) e);
            }
        } else {
            logger.error("Unexpected Exception", e);
        }

        // unexpected exception, return stack trace for debugging
        return Response.serverError().entity(
            new IuclidErrorResponse(
                e, Status.INTERNAL_SERVER_ERROR.getStatusCode(), 
                ExceptionUtils.getStackTrace(e), -1, e.getMessage()
            )
        ).type(MediaType.APPLICATION_JSON).build();
    }


    /**
     * Returns null when no cause has the simple name ConstraintViolationException, which lets the
     * caller choose its fallback error. Any class with that simple name matches, whatever its
     * package.
     */
    private IuclidException handleConstraintViolationException(Exception e) {
        Throwable constraintViolation = getCause(e, ConstraintViolationException.class.getSimpleName());

        if (constraintViolation != null) { 
            // SQLServerException is searched first and JdbcSQLException second, and the cast
            // relies on the matched class being an SQLException.
            SQLException sqlEx = (SQLException) getCause(e, "SQLServerException");
            sqlEx = (sqlEx == null)?(SQLException) getCause(e, "JdbcSQLException") : sqlEx;
            // The unique check wins over the referential check. For example, "Violation of UNIQUE
            // KEY constraint" uppercased contains UNIQUE and gives IE_2311.
            if (sqlEx != null && sqlEx.getMessage().toUpperCase().contains("UNIQUE")){
                return new IuclidException(IE_2311_UNIQUE_CONSTRAINT, e);
            } 
            // 23503 is tested both as the vendor error code and as the SQLSTATE, with a message
            // text check as a further fallback.
            if (sqlEx != null && (23503==sqlEx.getErrorCode()
                || "23503".equals(sqlEx.getSQLState())
                || sqlEx.getMessage().toUpperCase().contains("REFERENCE CONSTRAINT"))) {
                return new IuclidException(IE_2312_REFERENTIAL_INTEGRITY, e);
            }
            // other constraint violation
            return new IuclidException(IE_2310_UNSPECIFIED_CONSTRAINT, e);

        }
        return null;
    }

    private Response buildBuilderExceptionResponse(IuclidException  mex){
        return Response
                .status(mex.getError().getResponseStatus())
                .entity(mex.getErrorResponse())
                .type(MediaType.APPLICATION_JSON)
                .build();
    }
    
    private Response buildIuclidClientExceptionResponse(IuclidClientException ex){
        // A body code "E12" with body message "Bad id" gives "E12 - Bad id"; without a body code
        // the exception message is used. The HTTP status is always 500, and the client's response
        // code appears only in the body.
        String msg = (ex.getBodyCode() != null)?
            ex.getBodyCode() + " - " + ex.getBodyMessage() : ex.getMessage();
        IuclidErrorResponse errRes = new IuclidErrorResponse(
            ex, ex.getResponseCode(), IuclidClientException.class.getSimpleName(), -1, msg
        );
        errRes.setDetails(ex.getDetails());
        return Response.serverError().entity(
            errRes
        ).type(MediaType.APPLICATION_JSON).build();
    }


    /**
     * Recursive walk that starts at the direct cause, never the exception itself. It returns the
     * first cause whose simple class name equals the given name, or null at the end of the chain.
     */
    private Throwable getCause(Throwable ex, String exSimpleClassName) {
        Throwable cause = ex.getCause();
        if (cause == null) { 
            return null; 
        }
        if (cause.getClass().getSimpleName().equals(exSimpleClassName)) {
            return cause;
        }
        return getCause(cause, exSimpleClassName);
    }


    /**
     * Joins the messages from the exception down its cause chain with " - ", so A caused by B
     * gives "A - B". Null messages appear as "null", and a null argument gives an empty string.
     */
    public static String concatExceptionMessages(Throwable e) {
        if (e == null){ 
            return "";
        }
        String msgs = e.getMessage();
        if (e.getCause() != null) {
            msgs = msgs + " - " + concatExceptionMessages(e.getCause());
        }
        return msgs;
    }
}
