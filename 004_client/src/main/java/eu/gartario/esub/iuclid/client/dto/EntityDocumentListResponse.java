package eu.gartario.esub.iuclid.client.dto;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Singular;

/**
 * Result from a request to get a list of entity documents.
 */
@Builder
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Getter
public class EntityDocumentListResponse {

    /** List of documents matching request */
    private List<EntityDocumentHeader> headers;

    /** List of view definitions */
    @Singular
    private List<ViewDefinition> views;

    @Singular
    private List<WorkingContext> workingContexts;

    @Singular
    private List<WorkingContext> customWorkingContexts;
}
