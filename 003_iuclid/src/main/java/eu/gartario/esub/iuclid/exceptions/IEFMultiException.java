/*
 * Bundles several IEFExceptions under the IEF_2000_MULTI error so that a single 400
 * IuclidErrorResponse can report all of them.
 */
package eu.gartario.esub.iuclid.exceptions;

import java.util.ArrayList;
import java.util.List;

public class IEFMultiException extends RuntimeException {

    private static final long serialVersionUID = -3615353219057247083L;
    private final IEFError error;
    private final List<IEFException> exceptions;
    private IuclidErrorResponse response = null;

    public IEFMultiException(List<IEFException> exceptions) {
        super(IEFError.IEF_2000_MULTI.getMessage());
        this.error = IEFError.IEF_2000_MULTI;
        this.exceptions = exceptions;
    }

    public IuclidErrorResponse getErrorResponse() {
        // Built once and cached. Each wrapped exception adds an "id - message" detail line, such
        // as "1720 - Cannot find <X> in available type definitions", and adds its hint unless an
        // equal hint is already listed, so repeated hints appear once.
        if (response == null) {
            response = new IuclidErrorResponse(this, 400, this.getClass().getName(), error.getId(), getMessage());
            List<String> details = new ArrayList<>();
            for (IEFException ex : exceptions) {
                details.add(ex.getError().getId() + " - " + ex.getMessage());
                String hint = ex.getHint();
                if(hint != null && !response.getHints().contains(hint)) {
                    response.getHints().add(hint);
                }
            }
            response.setDetails(details);
        }
        return response;
    }

    public List<IEFException> getExceptions() {
        return exceptions;
    }

}
