/*
 * Lists the document types a view includes and excludes, plus the field definitions it shows. It
 * is built only through the Lombok builder, since the constructor is private.
 */
package eu.gartario.esub.iuclid.client.dto;

import java.util.List;

import lombok.Getter;
import lombok.Singular;

@Getter
public class DocumentViewDefinition {
    private List<String> documentTypes;
    private List<String> excludedDocumentTypes;
    private List<ViewFieldDefinition> contents;

    @lombok.Builder(toBuilder = true, builderClassName = "Builder")
    private DocumentViewDefinition(@Singular List<String> documentTypes, @Singular List<String> excludedDocumentTypes, @Singular List<ViewFieldDefinition> contents) {
        this.documentTypes = documentTypes;
        this.excludedDocumentTypes = excludedDocumentTypes;
        this.contents = contents;
    }
}
