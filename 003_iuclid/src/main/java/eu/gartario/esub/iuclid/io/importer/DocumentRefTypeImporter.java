/*
 * Imports DocumentReference items in two input forms: JSON nodes through importNode and delimited
 * text cells through importValue. Both build an ImportDocumentReference holding one
 * ImportDocumentReferenceEntry per referenced item, with uuid, type, display name and query
 * parameters, and register it with the shared resolver. JSON entries are checked field by field,
 * and violations pile up without stopping the import. Text cells are parsed with regexes chosen
 * from the definition's referenceTypes; a violation there drops the whole reference. Both paths
 * return the input content itself, wrapped in an array where needed, not resolved references.
 */
package eu.gartario.esub.iuclid.io.importer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import eu.gartario.esub.iuclid.client.entities.IuclidEntityType;
import eu.gartario.esub.iuclid.client.entities.IuclidItemType;
import eu.gartario.esub.iuclid.definition.IuclidTypeIdentifier;
import eu.gartario.esub.iuclid.definition.util.DefinitionJsonUtil;
import eu.gartario.esub.iuclid.ext.DocumentViolation;
import eu.gartario.esub.iuclid.ext.DocumentViolationCode;
import eu.gartario.esub.iuclid.io.ImportDocumentReference;
import eu.gartario.esub.iuclid.io.ImportDocumentReferenceEntry;
import eu.gartario.esub.iuclid.io.ImportJob;
import eu.gartario.esub.iuclid.io.resolver.ImportDocumentReferenceResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class DocumentRefTypeImporter extends AbstractTypeImporter {

    /**
     * Character that separates the labelled parts of a text cell; it is also used to split a cell
     * into several references.
     */
    private final char metaSeparator;
    /**
     * Receives every ImportDocumentReference built here.
     */
    private final ImportDocumentReferenceResolver docRefResolver;

    public DocumentRefTypeImporter(ImportJob importJob, char metaSeparator, ImportDocumentReferenceResolver docRefResolver) {
        super(importJob);
        this.metaSeparator = metaSeparator;
        this.docRefResolver = docRefResolver;
    }


    @Override
    public boolean isImportingType(String entryType) {
        return IuclidItemType.DocumentReference.is(entryType);
    }



    /**
     * Registers the document reference with the resolver and validates its entries.
     * A single entry is wrapped into an array if the definition allows multiple values.
     */
    @Override
    public JsonNode importNode(ObjectNode parentNode, ObjectNode entryDef, String entryName, String entryPath, JsonNode entryNode) {
        // One reference object collects the entries of all array elements. It is created before
        // validation so each validateDocumentReferenceEntry call can add to it.
        ImportDocumentReference docRef = new ImportDocumentReference(parentNode, entryName, entryDef, entryPath);
        boolean isMultiple = DefinitionJsonUtil.isMultiple(entryDef);
        // An array under a single-valued definition is rejected as a whole and never registered
        // with the resolver.
        if(entryNode.isArray() && !isMultiple) {
            importJob.addViolation(entryPath, new DocumentViolation(DocumentViolationCode.DOCREF_NO_MULTIPLE));
            return entryNode;
        }
        // Registered before its entries are added. The entries are appended afterwards to this
        // same docRef object.
        docRefResolver.add(importJob, docRef);
        if(entryNode.isArray()) {
            ArrayNode multiDocRefNodes = entryDef.arrayNode();
            Iterator<JsonNode> fieldNodeIter = entryNode.iterator();
            int childIdx = 0;
            while(fieldNodeIter.hasNext()) {
                JsonNode childFieldNode = fieldNodeIter.next();
                // Each element gets its own indexed path, e.g. entryPath with index 0, 1, 2, so
                // violations point at the offending element. The returned array holds the elements
                // as given, not converted values.
                multiDocRefNodes.add(validateDocumentReferenceEntry(importJob, entryDef, childFieldNode, DefinitionJsonUtil.addPathIndex(entryPath, childIdx), docRef));
                childIdx++;
            }
            return multiDocRefNodes;
        } else {
            // Indexing the path first means violations for a lone value under a multiple
            // definition are reported at index 0, the same place they would have as the first
            // element of an array.
            if(isMultiple && !DefinitionJsonUtil.isIndexedPath(entryPath)) {
                // make sure that the field-path ends with an array index (to maintain consistency)
                entryPath = DefinitionJsonUtil.addPathIndex(entryPath, 0);
            }
            entryNode = validateDocumentReferenceEntry(importJob, entryDef, entryNode, entryPath, docRef);
            // A single object under a multiple definition is wrapped into a one-element array, so
            // the output shape always follows the definition.
            if(isMultiple) {
                ArrayNode multiDocRefNodes = entryDef.arrayNode();
                multiDocRefNodes.add(entryNode);
                return multiDocRefNodes;
            }
            return entryNode;
        }
    }

    /**
     * Checks one JSON reference object and adds its entry to docRef. Violations are recorded but
     * the entry is still added, and fieldNode is returned unchanged. The definition must carry a
     * referenceTypes array, which is read here.
     */
    private JsonNode validateDocumentReferenceEntry(ImportJob importJob, ObjectNode entryDef, JsonNode fieldNode, String path, ImportDocumentReference docRef) {
        // Check allowed reference types
        List<String> refTypes = new ArrayList<>();
        entryDef.get("referenceTypes").elements().forEachRemaining((rt) -> refTypes.add(rt.asText()));
        // Check allowed query paramters
        String[] commonFields = new String[]{"uuid", "type", "name"};
        Map<IuclidEntityType, String[]> specialFields = new HashMap<>();
        specialFields.put(IuclidEntityType.LITERATURE, new String[]{"title", "owner_study_no"});
        specialFields.put(IuclidEntityType.REFERENCE_SUBSTANCE, new String[]{"cas_number", "cas_name"});
        specialFields.put(IuclidEntityType.CONTACT, new String[]{"first_name", "last_name", "organisation"});
        List<String> allowedFields = new ArrayList<>(Arrays.asList(commonFields));
        // Each allowed reference type that names a LITERATURE, REFERENCE_SUBSTANCE or CONTACT key
        // adds that type's extra fields. For example, referenceTypes [CONTACT] allows uuid, type,
        // name, first_name, last_name and organisation.
        refTypes.stream()
                .filter((rt) -> specialFields.keySet().stream().anyMatch((st) -> st.toString().equalsIgnoreCase(rt)))
                .forEach((rt) -> allowedFields.addAll(Arrays.asList(specialFields.get(IuclidEntityType.valueOf(rt)))));
        ImportDocumentReferenceEntry docRefEntry = new ImportDocumentReferenceEntry();
        // Each unknown field records its own DOCREF_QUERY_UNKNOWN violation, yet is still stored
        // as a parameter below. Only uuid, type and name, compared ignoring case, are kept out of
        // the parameters.
        fieldNode.fieldNames().forEachRemaining((fn) -> {
            if (!allowedFields.contains(fn)) {
                importJob.addViolation(path, new DocumentViolation(DocumentViolationCode.DOCREF_QUERY_UNKNOWN));
            }
            if (Arrays.stream(commonFields).anyMatch((cf) -> fn.equalsIgnoreCase(cf))) {
                // it is probably a common field - then do nothing
            } else {
                docRefEntry.addParam(fn, fieldNode.get(fn).asText()); // Parameters are always strings
            }
        });

        // Process type, uuid and name
        if (fieldNode.hasNonNull("uuid")) {
            // The uuid is stored as given, whether or not it parses as a UUID.
            docRefEntry.setUuid(fieldNode.get("uuid").asText());
            try {
                UUID.fromString(docRefEntry.getUuid().replace("/0", ""));
            } catch (Exception ex) {
                // not a valid UUID; ignored
            }
        }
        // The main type must be the name of an IuclidEntityType constant, or
        // DOCREF_ENTITY_TYPE_UNKNOWN is recorded. With a non-empty referenceTypes list, either the
        // main type or the full identifier must also appear in it.
        if (fieldNode.hasNonNull("type")) {
            IuclidTypeIdentifier typeId = new IuclidTypeIdentifier(fieldNode.get("type").asText());
            docRefEntry.setType(typeId);
            try {
                IuclidEntityType.valueOf(typeId.getMaintype());
                if (!refTypes.isEmpty() && !refTypes.contains(typeId.getMaintype()) && !refTypes.contains(typeId.getIdentifier())) {
                    importJob.addViolation(path, new DocumentViolation(DocumentViolationCode.DOCREF_REFTYPE_UNKNOWN, typeId.getIdentifier() + " in [" + StringUtils.join(refTypes, ", ") + "]"));
                }
            } catch (Exception ex) {
                importJob.addViolation(path, new DocumentViolation(DocumentViolationCode.DOCREF_ENTITY_TYPE_UNKNOWN, typeId.getMaintype()));
            }
        }
        // Later fields overwrite the display name, so title beats last_name, which beats name.
        // Example: {"name":"A","last_name":"B"} ends with name B.
        if (fieldNode.hasNonNull("name")) {
            docRefEntry.setName(fieldNode.get("name").asText());
        }
        if (fieldNode.hasNonNull("last_name")) {
            docRefEntry.setName(fieldNode.get("last_name").asText());
        }
        if (fieldNode.hasNonNull("title")) {
            // Only for LITERATURE
            docRefEntry.setName(fieldNode.get("title").asText());
        }
        docRef.addEntry(docRefEntry);
        return fieldNode;
    }

    /**
     * Parses a text cell into a reference and registers it. The finally block runs on every path,
     * including the early return and any exception. The parent field therefore always holds the
     * raw cell text, as a one-element array when the definition's "multiple" flag is true and as
     * plain text otherwise.
     */
    @Override
    public JsonNode importValue(ObjectNode parentNode, ObjectNode entryDef, String entryName, String entryPath, String entry) {
        boolean multiple = entryDef.get("multiple") != null && entryDef.get("multiple").asBoolean();
        ImportDocumentReference iDocRef = null;
        try {
            iDocRef = importDocumentReference(this.metaSeparator, parentNode, entryDef, entryName, entry, entryPath);
            if (iDocRef == null) {
                // No reference could be built and a violation has been recorded. Plain text is
                // returned even for multiple definitions, while the finally block still writes the
                // raw content into the parent.
                return TextNode.valueOf(entry);
            }
        } finally {
            if (multiple) {
                ArrayNode arrayNode = om.createArrayNode();
                arrayNode.add(entry); // Add as a text to keep the content of the cell
                parentNode.set(entryName, arrayNode);
            } else {
                parentNode.set(entryName, new TextNode(entry));
            }
        }
        // Only reached when parsing succeeded. The result is the raw content just stored in the
        // parent, not the parsed reference.
        docRefResolver.add(importJob, iDocRef);
        return parentNode.get(entryName);
    }

    /**
     * Builds one entry per non-empty separated value. Each value is matched against labelled-part
     * regexes, and any type error or unusable match returns null after recording a violation, so
     * no partial reference is produced. Values that fit no regex are taken as a bare UUID or a
     * bare name.
     */
    public ImportDocumentReference importDocumentReference(char separator, ObjectNode parentNode, JsonNode entryDefinition, String fieldName, String cellValue, String fieldPath) {
        DefinitionJsonUtil.convertContentToDefinitionPath(fieldPath);
        boolean multiple = DefinitionJsonUtil.isMultiple(entryDefinition);

        // Read allowed reference types from definition
        JsonNode refTypesEl = entryDefinition.get("referenceTypes");
        List<String> refTypes = new ArrayList<>();
        refTypesEl.elements().forEachRemaining((rt) -> refTypes.add(rt.asText()));

        // Split multiple values based on the separator
        String[] values = splitCellValue(cellValue, separator);
        // Several values in a single-valued field reject the whole cell before any pattern is
        // tried.
        if (!multiple && values.length > 1) {
            importJob.addViolation(fieldPath, new DocumentViolation(DocumentViolationCode.DOCREF_NO_MULTIPLE));
            return null;
        }

        // Define different patterns to be used for matching
        List<DocRefImportPattern> possiblePatterns = new ArrayList<>();
        // Quoting lets separators that are regex metacharacters, such as '|' or '.', be matched
        // literally.
        String sepRegex = Pattern.quote(String.valueOf(separator));
        // Both the uuid and type prefixes are optional and must end with the separator. The uuid
        // may carry one "/segment" suffix. Parts are joined with optional whitespace and anchored
        // at both ends. DOTALL lets the last free-text group span line breaks.
        String uuidRegex = "(uuid:\\s*(?<uuid>[A-Za-z0-9\\-]+(/[A-Za-z0-9\\-]+)?)" + sepRegex + ")?";
        String typeRegex = "(type:(?<type>[A-Za-z_\\-\\.]+)" + sepRegex + ")?";
        String nameRegex = "name:(?<name>.*)";
        // Type-specific patterns are added before the generic one and are tried in this order.
        // Lazy groups stop at the first separator, and the final greedy group takes the rest of
        // the value.
        if (refTypes.contains(IuclidEntityType.LITERATURE.toString())) {
            String litOwnerStudyNoRegex = "(owner_study_no:(?<ownerstudyno>.*?)" + (sepRegex) + ")?";
            String litTitleRegex = "title:(?<title>.*)";
            possiblePatterns.add(new DocRefImportPattern(IuclidEntityType.LITERATURE,
                                                         Pattern.compile("^" + String.join("\\s*", new String[]{uuidRegex, typeRegex, litOwnerStudyNoRegex, litTitleRegex}) + "$", Pattern.DOTALL),
                                                         "title", new String[]{"owner_study_no", "title"},
                                                         "'uuid:<uuid>" + separator + "type:<type>" + separator + "owner_study_no:<owner_study_no>" + separator + "title:<title>'"));
        }
        if (refTypes.contains(IuclidEntityType.REFERENCE_SUBSTANCE.toString())) {
            String refSubCasNumberRegex = "(cas_number:(?<casnumber>.*?)" + (sepRegex) + ")?";
            String refSubCasNameRegex = "(cas_name:(?<casname>.*?)" + (sepRegex) + ")?";
            possiblePatterns.add(new DocRefImportPattern(IuclidEntityType.REFERENCE_SUBSTANCE,
                                                         Pattern.compile("^" + String.join("\\s*", new String[]{uuidRegex, typeRegex, refSubCasNumberRegex, refSubCasNameRegex, nameRegex}) + "$", Pattern.DOTALL),
                                                         "name", new String[]{"cas_number", "cas_name", "name"},
                                                         "'uuid:<uuid>" + separator + "type:<type>" + separator + "cas_number:<cas_number>" + separator + "cas_name:<cas_name>" + separator + "name:<name>'"));
        }
        if (refTypes.contains(IuclidEntityType.CONTACT.toString())) {
            String firstNameRegex = "(first_name:(?<firstname>.*?)" + (sepRegex) + ")?";
            // Unlike the other contact parts, last_name and organisation are mandatory, so a
            // contact value must contain both to match this pattern.
            String lastNameRegex = "(last_name:(?<lastname>.*?)" + (sepRegex) + ")";
            String organisationRegex = "(organisation:(?<organisation>.*))";
            possiblePatterns.add(new DocRefImportPattern(IuclidEntityType.CONTACT,
                                                         Pattern.compile("^" + String.join("\\s*", new String[]{uuidRegex, typeRegex, firstNameRegex, lastNameRegex, organisationRegex}) + "$", Pattern.DOTALL),
                                                         "lastname", new String[]{"first_name", "last_name", "organisation"},
                                                         "'uuid:<uuid>" + separator + "type:<type>" + separator + "first_name:<first_name>" + separator + "last_name:<last_name>" + separator + "organisation:<organisation>'"));
        }
        // Generic (fall-back pattern)
        DocRefImportPattern defaultPattern = new DocRefImportPattern(null,
                                                                     Pattern.compile("^" + String.join("\\s*", new String[]{uuidRegex, typeRegex, nameRegex}) + "$", Pattern.DOTALL),
                                                                     "name", new String[]{"name"},
                                                                     "'uuid:<uuid>" + separator + "type:<type>" + separator + "name:<name>'");
        // The generic uuid/type/name pattern is kept when the definition lists no types or any
        // type outside the three with their own pattern. With only LITERATURE listed, for example,
        // a "name:" value fits no pattern and is treated as plain text.
        if (refTypes.isEmpty() || refTypes.stream().anyMatch((rt) -> !rt.equals(IuclidEntityType.LITERATURE.toString())
                && !rt.equals(IuclidEntityType.REFERENCE_SUBSTANCE.toString())
                && !rt.equals(IuclidEntityType.CONTACT.toString()))) {
            possiblePatterns.add(defaultPattern);
        }

        ImportDocumentReference iDocRef = new ImportDocumentReference(parentNode, fieldName, entryDefinition, fieldPath);
        for (String value : values) {
            if (StringUtils.isEmpty(value)) {
                continue; // Does make no sense to check an empty value
            }
            // matchedPattern records that some regex matched; addedVal records that an entry was
            // actually accepted. A match can still be rejected for a type mismatch, leaving the
            // first true and the second false.
            boolean addedVal = false;
            boolean matchedPattern = false;
            // Use try to match string
            for (DocRefImportPattern importPattern : possiblePatterns) {
                Matcher matcher = importPattern.pattern.matcher(value);
                if (matcher.matches()) {
                    matchedPattern = true;
                    ImportDocumentReferenceEntry docRefEntry = new ImportDocumentReferenceEntry();
                    docRefEntry.setUuid(matcher.group("uuid"));
                    // The display-name group differs per pattern: title for literature, lastname
                    // for contacts, name otherwise. Optional groups that did not take part give
                    // null.
                    docRefEntry.setName(matcher.group(importPattern.nameParam));
                    // Check `type`
                    IuclidEntityType identifiedType;
                    String type = matcher.group("type");
                    if (type != null) {
                        IuclidTypeIdentifier typeId = new IuclidTypeIdentifier(type);
                        docRefEntry.setType(typeId);
                        try {
                            identifiedType = IuclidEntityType.valueOf(typeId.getMaintype());
                        } catch (Exception ex) {
                            importJob.addViolation(fieldPath, new DocumentViolation(DocumentViolationCode.DOCREF_ENTITY_TYPE_UNKNOWN, typeId.getMaintype()));
                            return null;
                        }
                        if (!refTypes.isEmpty() && !refTypes.contains(typeId.getMaintype()) && !refTypes.contains(typeId.getIdentifier())) {
                            importJob.addViolation(fieldPath, new DocumentViolation(DocumentViolationCode.DOCREF_REFTYPE_UNKNOWN, typeId.getIdentifier() + " in [" + StringUtils.join(refTypes, ", ") + "]"));
                            return null;
                        }
                        // A type-specific pattern only accepts a value of its own type. On a
                        // mismatch the next pattern is tried, and the entry built so far is
                        // discarded. Without a type part, the first matching pattern wins.
                        if (importPattern.type != null && !importPattern.type.equals(identifiedType)) {
                            // Continue with the next pattern (so that generic groups like uuid and name are picked)
                            continue;
                        }
                    }
                    // Everything seems to be fine so set the parameters actually from the matcher
                    for (String queryParam : importPattern.queryParams) {
                        // Group names omit underscores, so a parameter key maps to its group by
                        // removing them, e.g. owner_study_no to ownerstudyno. Keys whose optional
                        // part is absent get null.
                        docRefEntry.addParam(queryParam, matcher.group(queryParam.replace("_", "")));
                    }
                    iDocRef.addEntry(docRefEntry);
                    addedVal = true;
                    break; // Exit after the first accepted match
                }
            }
            // The result is located in `iDocRef`
            if (!matchedPattern) {
                // Eventually this has just been plain text (that should not be check using the patterns)
                ImportDocumentReferenceEntry docRefEntry = new ImportDocumentReferenceEntry();
                // A value with none of the labelled forms becomes a uuid entry if UUID.fromString
                // accepts it, and a name entry otherwise. Example: "Smith" gives name "Smith".
                try {
                    // Check if the entry is simply a UUID
                    UUID.fromString(value);
                    docRefEntry.setUuid(value);
                } catch (Exception ex) {
                    docRefEntry.setName(value);
                }
                iDocRef.addEntry(docRefEntry);
            } else if (!addedVal) {
                // it has been a pattern matched, but it could not be evaluated
                String formatDescription = possiblePatterns.stream().map((p) -> p.patternDescription).collect(Collectors.joining(" OR "));
                // Here every matching pattern was rejected for its type. Example: with LITERATURE
                // and CONTACT listed, a "title:" value whose main type is CONTACT matches only the
                // literature pattern, is skipped there, and ends here. The message lists every
                // accepted format joined by " OR ".
                importJob.addViolation(fieldPath, new DocumentViolation(DocumentViolationCode.DOCREF_FORMAT_UNKNOWN, formatDescription));
                return null;
            }
        }
        // A cell made only of empty values yields a reference with no entries, which is still
        // registered by importValue.
        return iDocRef;
    }

    /**
     * One accepted text layout for a reference. A null type marks the generic pattern, which
     * accepts any entity type.
     */
    private static class DocRefImportPattern {

        IuclidEntityType type;
        Pattern pattern;
        /**
         * Name of the regex group used as the entry's display name.
         */
        String nameParam;
        /**
         * Parameter keys copied into the entry; each is read from the group named by the key
         * without underscores.
         */
        String[] queryParams;
        /**
         * Human-readable form of the layout, shown to users when no pattern could accept a value.
         */
        String patternDescription;

        public DocRefImportPattern(IuclidEntityType type, Pattern pattern, String nameParam, String[] queryParams, String patternDescription) {
            this.type = type;
            this.pattern = pattern;
            this.nameParam = nameParam;
            this.queryParams = queryParams;
            this.patternDescription = patternDescription;
        }
    }



}
