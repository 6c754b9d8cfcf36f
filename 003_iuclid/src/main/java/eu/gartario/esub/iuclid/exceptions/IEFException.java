/*
 * Carries one IIEFError as an unchecked exception and formats its message and hint with caller
 * arguments. It lazily turns itself into a 400 IuclidErrorResponse that holds the error id, the
 * final message and the hint.
 */
package eu.gartario.esub.iuclid.exceptions;

import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;

public class IEFException extends RuntimeException {

    private static final long serialVersionUID = -3615353219057247083L;
    private final IIEFError error;
    private final String hint;
    private IuclidErrorResponse response = null;

    public IEFException(IIEFError error) {
        super(error.getMessage());
        this.error = error;
        this.hint = error.getHint();
    }

    public IEFException(IIEFError error, Throwable throwable) {
        super(error.getMessage(), throwable);
        this.error = error;
        this.hint = error.getHint();
    }

    /**
     * Formats the message when the message or the hint contains {0}; otherwise it appends the args
     * joined by commas. For example, IEF_1720 with "X" gives "Cannot find <X> in available type
     * definitions", while IEF_1700 with "a" and "b" gives "IEF file does not contain any content -
     * a, b".
     */
    public IEFException(IIEFError error, Throwable throwable, String... args) {
        super(error.getMessage().contains("{0}") || (error.getHint() != null && error.getHint().contains("{0}"))
                ? MessageFormat.format(error.getMessage(), (Object[]) args) : error.getMessage() + " - " + StringUtils.join(args, ", "), throwable);
        this.error = error;
        // The hint is formatted with the same args when it has placeholders, so quotes in a hint
        // without any stay as written. A null hint stays null.
        this.hint = error.getHint() != null && error.getHint().contains("{") ? MessageFormat.format(error.getHint(), (Object[]) args) : error.getHint();
    }

    public IEFException(IIEFError error, String... args) {
        this(error, null, args);
    }

    public IIEFError getError() {
        return error;
    }

    public String getHint() {
        return hint;
    }

    public IuclidErrorResponse getErrorResponse() {
        // The response is built once and cached, so later calls return the same object, including
        // any hints added to it.
        if (response == null) {
            response = new IuclidErrorResponse(this, 400, this.getClass().getName(), getError().getId(), getMessage());
            if (hint != null) {
                response.getHints().add(hint);
            }
        }
        return response;
    }
}
