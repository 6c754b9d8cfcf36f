package eu.gartario.esub.iuclid.definition;

import java.util.Map;

/**
 * The generated import XSDs of one definition version: the shared types schema (iip.types.xsd) and
 * one schema per type identifier.
 */
public class IuclidDefinitionSchema {

    private final String importSchemaTypes;
    private final Map<String, String> importSchema;

    public IuclidDefinitionSchema(String importSchemaTypes, Map<String, String> importSchema) {
        this.importSchemaTypes = importSchemaTypes;
        this.importSchema = importSchema;
    }

    public String getImportSchemaTypes() {
        return importSchemaTypes;
    }

    public Map<String, String> getImportSchema() {
        return importSchema;
    }
}
