/*
 * Holds the definitions of one IUCLID version; the add and set calls fill them and the getters
 * read them. addDocumentDefinition keeps each served definition, runs it through the interceptor
 * if one was requested, and stores the result by identifier three ways: as the object, as a JSON
 * tree under an IuclidTypeIdentifier, and as its attachment entries. setPhrasegroups builds the
 * group hierarchies, with or without the interceptor, then builds each phrase's match patterns
 * from the mappings. generateSchema reads the JSON trees and the field descriptions, so both must
 * be added before it is called; until then getSchema returns null.
 */
package eu.gartario.esub.iuclid.definition;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.gartario.esub.iuclid.DocumentDefinition;
import eu.gartario.esub.iuclid.client.entities.IuclidEntityType;
import eu.gartario.esub.iuclid.client.entities.TocNode;
import eu.gartario.esub.iuclid.client.entities.WorkingContextDefinition;
import eu.gartario.esub.iuclid.client.entities.phrases.PhraseGroupElem;
import eu.gartario.esub.iuclid.client.entities.phrases.PhraseGroupMapping;
import eu.gartario.esub.iuclid.definition.intercept.DefinitionInterceptor;
import eu.gartario.esub.iuclid.definition.io.ImportSchemaGenerator;
import eu.gartario.esub.iuclid.definition.io.ImportSchemaTypesGenerator;
import eu.gartario.esub.iuclid.definition.util.DefinitionJsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.TransformerException;

import org.apache.ws.commons.schema.XmlSchemaSerializer;

/**
 * All definitions of one IUCLID version: the document definitions as served and as intercepted,
 * their JSON trees and attachment entries, phrasegroups, trees, working contexts, field
 * descriptions and the generated import schema. It is filled once and then only read.
 */
public class IuclidDefinition {

    /**
     * Template version of the generated import schemas.
     */
    private static final String SCHEMA_VERSION = "1.0";

    private final String version;
    /**
     * Null when built without interception; each intercepting step checks for this.
     */
    private final DefinitionInterceptor interceptor;
    private final ObjectMapper om = new ObjectMapper();

    /**
     * Definitions as served, before interception, keyed by the served identifier. Insertion order
     * is kept here and in the three maps below.
     */
    private final Map<String, DocumentDefinition> originDocumentDefinitions = new LinkedHashMap<>();
    /**
     * Keyed by the identifier of the intercepted definition.
     */
    private final Map<String, DocumentDefinition> documentDefinitions = new LinkedHashMap<>();
    /**
     * generateSchema walks this map, so the import schemas come out in the order the definitions
     * were added.
     */
    private final Map<IuclidTypeIdentifier, JsonNode> typeDefinitions = new LinkedHashMap<>();
    /**
     * Per type identifier, the attachment entries that DefinitionJsonUtil finds in the definition
     * tree.
     */
    private final Map<String, Map<String, JsonNode>> attachmentDefinitions = new LinkedHashMap<>();

    /**
     * Replaced as a whole by setPhrasegroups, which keeps the caller's map by reference.
     */
    private Map<String, Set<PhraseGroupElem>> phrasegroups = new HashMap<>();
    private List<PhraseGroupMapping> phrasegroupMappings = new ArrayList<>();
    private Map<String, TocNode> trees = new HashMap<>();
    private List<WorkingContextDefinition> workingContextDefinitions = new ArrayList<>();
    private Map<String, Map<String, String>> fieldDescriptions = new HashMap<>();

    /**
     * Null until generateSchema has run.
     */
    private IuclidDefinitionSchema schema;

    /**
     * With useInterceptor false, definitions are stored as given and phrasegroups only get their
     * hierarchies built.
     */
    public IuclidDefinition(String version, boolean useInterceptor) throws TransformerException {
        this.version = version;
        this.interceptor = useInterceptor ? new DefinitionInterceptor() : null;
    }

    /**
     * Name of the identifying first column of CSV imports and exports. It must stay equal to the
     * one the CSV importer expects.
     */
    public static String getIdentifierHeader(String type) {
        // The match ignores case: "literature" and "LITERATURE" both give
        // GeneralInfo.CompanyOwnerStudyNo. Any type that matches neither name, null included,
        // gives NAME.
        if (IuclidEntityType.LITERATURE.toString().equalsIgnoreCase(type)) {
            return "GeneralInfo.CompanyOwnerStudyNo";
        } else if (IuclidEntityType.REFERENCE_SUBSTANCE.toString().equalsIgnoreCase(type)) {
            return "ReferenceSubstanceName";
        }
        return "NAME";
    }

    /**
     * Keeps the definition as served, intercepts it and stores the result, its JSON tree and its
     * attachment entries by identifier.
     */
    public void addDocumentDefinition(DocumentDefinition docDef) throws JsonProcessingException, TransformerException {
        // Stored under the served identifier before interception. A later definition with the same
        // identifier replaces the earlier one in every map.
        originDocumentDefinitions.put(docDef.getIdentifier(), docDef);
        DocumentDefinition iDocDef = interceptor != null ? interceptor.intercept(docDef) : docDef;
        // The tree is taken from the intercepted definition, so schema generation and attachment
        // lookup both see the intercepted form.
        JsonNode typeDef = om.valueToTree(iDocDef);
        documentDefinitions.put(iDocDef.getIdentifier(), iDocDef);
        typeDefinitions.put(new IuclidTypeIdentifier(iDocDef), typeDef);
        attachmentDefinitions.put(iDocDef.getIdentifier(), DefinitionJsonUtil.getAttachmentDefinitions(typeDef));
    }

    /**
     * Builds the phrase hierarchy of every group and the match patterns of every phrase from the
     * mappings.
     */
    public void setPhrasegroups(Map<String, Set<PhraseGroupElem>> phrasegroups, List<PhraseGroupMapping> phrasegroupMappings) {
        this.phrasegroupMappings = phrasegroupMappings;
        // Without an interceptor, only the static hierarchy step is run on each group.
        if (interceptor != null) {
            interceptor.intercept(phrasegroups);
        } else {
            phrasegroups.forEach(DefinitionInterceptor::buildPhrasegroupHierarchy);
        }
        // Runs after the hierarchy step. It changes the phrases of the caller's map in place, and
        // that same map is then kept.
        phrasegroups.values().forEach(phrases -> phrases.forEach(p -> p.buildMatchPatternWithMappings(phrasegroupMappings)));
        this.phrasegroups = phrasegroups;
    }

    public void addFieldDescription(String type, Map<String, String> descriptions) {
        fieldDescriptions.put(type, descriptions);
    }

    /**
     * Generates the shared import types schema and one import schema per type.
     */
    public void generateSchema() throws XmlSchemaSerializer.XmlSchemaSerializerException {
        // A LinkedHashMap keeps the type order of typeDefinitions.
        Map<String, String> importSchema = new LinkedHashMap<>();
        for (Map.Entry<IuclidTypeIdentifier, JsonNode> typeDef : typeDefinitions.entrySet()) {
            String identifier = typeDef.getKey().getIdentifier();
            // A type with no descriptions added gets null from fieldDescriptions, and that null is
            // passed to the generator as is.
            importSchema.put(identifier, new ImportSchemaGenerator(version, SCHEMA_VERSION, typeDef.getValue(),
                    fieldDescriptions.get(identifier)).toSchema());
        }
        // The types schema is built once for all types. Calling this method again replaces the
        // earlier schema object.
        this.schema = new IuclidDefinitionSchema(new ImportSchemaTypesGenerator(version, SCHEMA_VERSION).getTypesSchema(), importSchema);
    }

    public String getVersion() {
        return version;
    }

    public Map<String, DocumentDefinition> getOriginDocumentDefinitions() {
        return originDocumentDefinitions;
    }

    public Map<String, DocumentDefinition> getDocumentDefinitions() {
        return documentDefinitions;
    }

    public Map<IuclidTypeIdentifier, JsonNode> getTypeDefinitions() {
        return typeDefinitions;
    }

    public Map<String, Map<String, JsonNode>> getAttachmentDefinitions() {
        return attachmentDefinitions;
    }

    public Map<String, Set<PhraseGroupElem>> getPhrasegroups() {
        return phrasegroups;
    }

    public List<PhraseGroupMapping> getPhrasegroupMappings() {
        return phrasegroupMappings;
    }

    public Map<String, TocNode> getTrees() {
        return trees;
    }

    public void setTrees(Map<String, TocNode> trees) {
        this.trees = trees;
    }

    public List<WorkingContextDefinition> getWorkingContextDefinitions() {
        return workingContextDefinitions;
    }

    public void setWorkingContextDefinitions(List<WorkingContextDefinition> workingContextDefinitions) {
        this.workingContextDefinitions = workingContextDefinitions;
    }

    public Map<String, Map<String, String>> getFieldDescriptions() {
        return fieldDescriptions;
    }

    public void setFieldDescriptions(Map<String, Map<String, String>> fieldDescriptions) {
        this.fieldDescriptions = fieldDescriptions;
    }

    public IuclidDefinitionSchema getSchema() {
        return schema;
    }
}
