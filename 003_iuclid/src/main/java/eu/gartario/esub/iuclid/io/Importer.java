/*
 * Turns a delimited text file into a list of ImportJob objects, each holding a JSON tree built
 * from the matching type definition. The bytes are decoded, the separator is taken from the
 * VERSION line, and the records are parsed as RFC 4180 CSV. They are then cleaned into numbered
 * ImportLine objects, and the meta block before the first TYPE line is validated. Content lines
 * are grouped into jobs by the identifier in their first column and converted cell by cell through
 * createJob, processBlockForLine and addEntryToJobContent. The three reference resolvers are
 * shared instance state: they are cleared at the start of importFile or importBlock, filled while
 * jobs are built, and resolved at the end, so calls on one instance must not overlap.
 */
package eu.gartario.esub.iuclid.io;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.RFC4180Parser;
import com.opencsv.RFC4180ParserBuilder;
import com.opencsv.exceptions.CsvException;

import eu.gartario.esub.iuclid.client.IuclidClient;
import eu.gartario.esub.iuclid.client.entities.IuclidEntityType;
import eu.gartario.esub.iuclid.client.entities.IuclidItemType;
import eu.gartario.esub.iuclid.client.entities.phrases.PhraseGroupElem;
import eu.gartario.esub.iuclid.client.entities.phrases.PhraseGroupMapping;
import eu.gartario.esub.iuclid.definition.IuclidDefinition;
import eu.gartario.esub.iuclid.definition.IuclidTypeIdentifier;
import eu.gartario.esub.iuclid.definition.report.BlockPaths;
import eu.gartario.esub.iuclid.definition.util.DefinitionJsonUtil;
import eu.gartario.esub.iuclid.exceptions.IEFError;
import eu.gartario.esub.iuclid.exceptions.IEFException;
import eu.gartario.esub.iuclid.exceptions.IEFMultiException;
import eu.gartario.esub.iuclid.ext.DocumentViolation;
import eu.gartario.esub.iuclid.ext.DocumentViolationCode;
import eu.gartario.esub.iuclid.io.importer.DateTypeImporter;
import eu.gartario.esub.iuclid.io.importer.GeneralTypeImporter;
import eu.gartario.esub.iuclid.io.resolver.ImportBlockReferenceResolver;
import eu.gartario.esub.iuclid.io.resolver.ImportDocumentReferenceResolver;
import eu.gartario.esub.iuclid.io.resolver.ImportInventoryReferenceResolver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.MalformedInputException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class Importer extends BaseImporter {

    /**
     * Accepted TEMPLATE_VERSION values. validateMeta compares them as exact strings, so "1.20" or
     * " 1.2" is rejected.
     */
    public static final String[] TEMPLATE_VERSION_COMPATIBILITY = {"1.0", "1.2"};

    /**
     * The named group "sep" captures exactly one separator character: comma, semicolon, colon,
     * equals or pipe. Both separator patterns reuse it.
     */
    public static final String REGEX_GROUP_SEPARATOR = "(?<sep>,|;|:|=|\\|)";
    /**
     * Matches a whole line such as "sep=;", the separator hint that spreadsheet programs write as
     * the first line. identifySeparator compiles it case-insensitively.
     */
    public static final String REGEX_PATTERN_EXCEL_SEPARATOR = "^sep=" + REGEX_GROUP_SEPARATOR + "$";

    /**
     * Used only to create the root ObjectNode of each job.
     */
    private ObjectMapper om = new ObjectMapper();

    private IuclidClient iuclidClient;
    private IuclidEntityType entityType;
    private List<PhraseGroupMapping> phraseGroupMappings;
    private Map<String, Set<PhraseGroupElem>> phraseGroups;

    private final ImportBlockReferenceResolver blockRefResolver;
    private final ImportDocumentReferenceResolver docRefResolver;
    private final ImportInventoryReferenceResolver invRefResolver;

    /**
     * A do-nothing default lets the code call the observer without null checks. importFile
     * replaces it on every call, but importBlock keeps whichever observer was set last.
     */
    private ImporterObserver observer = new ImporterDummyObserver();

    /**
     * When the target entity type has documents and this is true, validateTypes rejects TYPE lines
     * whose own type also has documents.
     */
    private boolean restrictImportToDocuments = true;
    /**
     * Field initializers run before the constructor body, so the document resolver is always built
     * with true. Only setSearchDocRefsByUuid changes the value afterwards.
     */
    private boolean searchDocRefsByUuid = true;
    private String originDocumentId;

    /**
     * Passed to blockRefResolver.resolve for every job that createJob builds.
     */
    private boolean partialImport = false;

    public Importer(
            IuclidClient iuclidClient, IuclidEntityType entityType,
            Map<IuclidTypeIdentifier, JsonNode> typeDefinitions,
            Map<String, Set<PhraseGroupElem>> phraseGroups
    ) {
        // This path has no parent entity, origin document or phrase group mappings, so those are
        // null for every job this importer builds.
        this(iuclidClient, entityType, null, null, typeDefinitions, null, phraseGroups, false);
    }

    public Importer(
            IuclidClient iuclidClient,
            IuclidEntityType entityType,
            IuclidDefinition definition,
            boolean partialImport
    ) {
        this(iuclidClient, entityType, null, null, definition, partialImport);
    }

    public Importer(
            IuclidClient iuclidClient, IuclidEntityType entityType,
            String parentEntityId, String originDocumentId,
            IuclidDefinition definition
    ) {
        this(iuclidClient, entityType, parentEntityId, originDocumentId, definition, false);
    }
    
    public Importer(
            IuclidClient iuclidClient, IuclidEntityType entityType,
            String parentEntityId, String originDocumentId,
            IuclidDefinition definition,
            boolean partialImport
    ) {
        this(iuclidClient, entityType, parentEntityId, originDocumentId,
                definition.getTypeDefinitions(), definition.getPhrasegroupMappings(), definition.getPhrasegroups(),
                partialImport);
    }
    
    /**
     * Every public constructor ends here. The resolvers are created once per Importer and then
     * reused by every later import call on it.
     */
    private Importer(
            IuclidClient iuclidClient, IuclidEntityType entityType,
            String parentEntityId, String originDocumentId,
            Map<IuclidTypeIdentifier, JsonNode> typeDefinitions,
            List<PhraseGroupMapping> mappings,
            Map<String, Set<PhraseGroupElem>> phraseGroups,
            boolean partialImport
    ) {
        super(typeDefinitions);
        this.iuclidClient = iuclidClient;
        this.entityType = entityType;

        this.phraseGroupMappings = mappings;
        this.phraseGroups = phraseGroups;

        this.originDocumentId = originDocumentId;

        this.partialImport = partialImport;

        this.blockRefResolver = new ImportBlockReferenceResolver(iuclidClient, typeDefinitions, phraseGroups);
        this.invRefResolver = new ImportInventoryReferenceResolver(iuclidClient);
        this.docRefResolver = new ImportDocumentReferenceResolver(iuclidClient, entityType, parentEntityId, originDocumentId, searchDocRefsByUuid);
    }

    /**
     * Reads only the meta block of the content. Types, headers and content lines are not checked,
     * and no resolver is touched. Returns null when cleaning leaves no lines at all.
     */
    public static ImportExportMeta identifyMeta(byte[] content) throws IOException, CsvException {
        List<String> fileLines = readLines(content);
        ImportContent importContent = parseContent(fileLines);

        if (importContent.getLines().isEmpty()) {
            return null;
        }

        return validateMeta(importContent.getSeparator(), importContent.getLines());
    }

    /**
     * The separator must be known before parsing, because the RFC 4180 parser is built with that
     * character.
     */
    private static ImportContent parseContent(List<String> fileLines) throws IOException, CsvException {
        ImportContent content = new ImportContent();
        content.setSeparator(identifySeparator(fileLines));

        List<String[]> entries = parseEntries(fileLines, content.getSeparator());
        content.setLines(clean(entries));

        return content;
    }

    /**
     * Collects the distinct type identifiers from all TYPE lines, each built from the whole line.
     * Unknown types are rejected first, all reported in one error. Then the set is checked against
     * the importer's entity type. If that type has documents, document-bearing types are refused
     * while the restriction is on. Otherwise at most one type is allowed, and it must equal the
     * entity type ignoring case. For example, two different TYPE lines under a type without
     * documents give IEF_1200.
     */
    private void validateTypes(List<ImportLine> lines) {
        Set<IuclidTypeIdentifier> importTypes = lines.stream()
                .filter(line -> line.getContent().length > 0)
                .filter(line -> "TYPE".equalsIgnoreCase(line.getContent()[0]))
                .map(line -> new IuclidTypeIdentifier(line.getContent()))
                .collect(Collectors.toSet());

        List<String> unknownTypes = importTypes.stream()
                .filter(type -> !this.typeDefinitions.containsKey(type))
                .map(IuclidTypeIdentifier::getIdentifier)
                .collect(Collectors.toList());

        if (!unknownTypes.isEmpty()) {
            throw new IEFException(IEFError.IEF_1210_UNKNOWN_TYPES, String.join(", ", unknownTypes));
        }

        if (IuclidEntityType.hasDocuments(this.entityType)) {
            List<String> invalidTypes = importTypes.stream()
                    .filter(type -> IuclidEntityType.hasDocuments(type.getIdentifier()))
                    .map((IuclidTypeIdentifier type) -> type.getIdentifier())
                    .collect(Collectors.toList());

            if (this.restrictImportToDocuments && invalidTypes.size() > 0) {
                throw new IEFException(IEFError.IEF_1220_INVALID_DOC_TYPES, String.join(", ", invalidTypes));
            }
        } else {
            if (
                    (importTypes.size() > 1)
                    ||
                    ((importTypes.size() == 1) && !this.entityType.toString()
                                .equalsIgnoreCase(importTypes.iterator().next().getIdentifier()))
            ) {
                throw new IEFException(IEFError.IEF_1200_DIFF_TYPES, this.entityType.toString());
            }
        }
    }

    /**
     * Strict UTF-8 comes first: a decoder from newDecoder reports malformed bytes as an error
     * instead of replacing them. The error can surface as an IOException or, from IOUtils, as an
     * UncheckedIOException, so both are caught. ISO-8859-1 maps every byte to a character, so the
     * fallback decodes any input.
     */
    private static List<String> readLines(byte[] content) {
        try (
                ByteArrayInputStream bis = new ByteArrayInputStream(content)
        ) {
            return IOUtils.readLines(new InputStreamReader(bis, StandardCharsets.UTF_8.newDecoder()));
        } catch (IOException | UncheckedIOException ex) {
            try (
                    ByteArrayInputStream bis = new ByteArrayInputStream(content)
            ) {
                return IOUtils.readLines(bis, StandardCharsets.ISO_8859_1);
            } catch (IOException mex) {
                // The first, UTF-8 error is the one reported, not the fallback's.
                throw new IEFException(IEFError.IEF_1300_ENCODING, ex, ex.getMessage());
            }
        }
    }

    /**
     * The decoded lines are joined again with CRLF so the parser can reassemble a quoted field
     * that spans several physical lines into one record.
     */
    private static List<String[]> parseEntries(List<String> lines, char separator) throws IOException, CsvException {
        String allLines = lines.stream().collect(Collectors.joining("\r\n"));
        RFC4180Parser parser = new RFC4180ParserBuilder()
                .withSeparator(separator)
                .withQuoteChar('"')
                .build();

        try (
                CSVReader csvReader = new CSVReaderBuilder(new StringReader(allLines))
                        .withCSVParser(parser)
                        .build()
        ) {
            return csvReader.readAll();
        } catch (MalformedInputException ex) {
            throw new IEFException(IEFError.IEF_1300_ENCODING, ex, ex.getMessage());
        }
    }

    /**
     * The separator is the character that follows "VERSION" on the first line containing it,
     * matched case-insensitively. An optional "sep=" hint on the very first line must agree with
     * it. Example: first line "sep=;" and a line "VERSION;1.0" gives ';'. If the line were
     * "VERSION,1.0", the result would be IEF_1410. With no line containing VERSION plus a
     * separator, IEF_1400 is thrown.
     */
    private static char identifySeparator(List<String> lines) {
        // '\0' marks that no hint line was found.
        char excelSep = '\0';

        if (!lines.isEmpty()) {
            String firstLine = lines.get(0);
            Pattern excelSepPattern = Pattern.compile(REGEX_PATTERN_EXCEL_SEPARATOR, Pattern.CASE_INSENSITIVE);
            Matcher excelSepMatcher = excelSepPattern.matcher(firstLine);
            if (excelSepMatcher.matches()) {
                excelSep = excelSepMatcher.group("sep").charAt(0);
            }
        }

        // The leading ".*" also lets lines such as "TEMPLATE_VERSION;1.2" match. Whichever
        // qualifying line comes first in the file decides the separator.
        Pattern sepPattern = Pattern.compile("^.*" + "VERSION"
                + REGEX_GROUP_SEPARATOR + ".*$", Pattern.CASE_INSENSITIVE);

        char sep = lines.stream()
                .filter(l -> sepPattern.matcher(l).matches())
                .map(l -> {
                        Matcher sepMatcher = sepPattern.matcher(l);
                        // group() needs a successful match on this Matcher instance; the filter
                        // used a different one.
                        sepMatcher.matches();
                        return sepMatcher.group("sep").charAt(0);
                })
                .findFirst()
                .orElseThrow(() -> new IEFException(IEFError.IEF_1400_MISSING_SEPARATOR, "VERSION"));

        if (excelSep != '\0' && excelSep != sep) {
            throw new IEFException(IEFError.IEF_1410_MISMATCHED_SEPARATOR,
                    "VERSION", String.valueOf(excelSep), String.valueOf(sep));
        }

        return sep;
    }

    public List<ImportJob> importFile(ImportFilePath iFilePath) throws IOException, CsvException {
        return importFile(iFilePath, null);
    }

    /**
     * Each call gets a fresh observer and empties all three resolvers. Type registrations,
     * inventory references and document references from an earlier import therefore do not carry
     * over.
     */
    public List<ImportJob> importFile(ImportFilePath iFilePath, ImporterObserver observer)
            throws IOException, CsvException {
        this.observer = (observer == null) ? new ImporterDummyObserver() : observer;

        this.blockRefResolver.clearTypes();
        this.invRefResolver.clear();
        this.docRefResolver.clear();

        List<ImportJob> entries = new ArrayList<>();
        List<String> fileLines = readLines(Files.readAllBytes(iFilePath.getFilePath()));

        char separator = identifySeparator(fileLines);
        List<String[]> importEntries = parseEntries(fileLines, separator);
        // No records means no jobs, and validation is skipped.
        if (importEntries.isEmpty()) {
            return entries;
        }
        List<ImportLine> lines = clean(importEntries);

        // validateMeta throws when no TYPE line exists, so firstTypeIndex below is never -1. The
        // META event fires only after the meta block passed.
        ImportExportMeta meta = validateMeta(separator, lines);
        this.observer.next(ImporterEvent.META);
        validateTypes(lines);

        int firstTypeIndex = lines.stream().filter(e -> "TYPE".equalsIgnoreCase(e.getContent()[0])).limit(1)
                .map(lines::indexOf).findFirst().orElse(-1);

        IuclidTypeIdentifier type = new IuclidTypeIdentifier(lines.get(firstTypeIndex).getContent());
        JsonNode typeDefinition = getTypeIdentifier(type);
        // The header is expected on the line right after its TYPE line; comment and empty lines
        // have already been removed by clean.
        int headerIdx = firstTypeIndex + 1;
        ImportLine header = lines.get(headerIdx);
        Map<String, Integer> headerColumnsByPath = validateHeader(type, typeDefinition, header);

        int contentIdx = headerIdx + 1;
        // Requires at least one content line plus one more line after it, which is the END that
        // validateMeta demands last. Example: TYPE at index 5, header at 6, content at 7 needs at
        // least 9 lines, so that indices 7 and 8 exist.
        if ((lines.size() - 1) <= contentIdx) {
            throw new IEFException(IEFError.IEF_1710_NO_CONTENT_LINES);
        }
        String entIdentifier = lines.get(contentIdx).getContent()[0];
        if (StringUtils.isEmpty(entIdentifier)) {
            throw new IEFException(IEFError.IEF_1740_NO_FIRST_IDENTIFIER);
        }

        List<ImportLine> jobLines = new ArrayList<>();
        String lastLineId = null;
        // A non-empty first cell starts a new entity and ends the previous job. Rows with an empty
        // first cell continue the current entity as extra rows. A TYPE line ends the current job
        // and switches type and header, and the header is skipped through i++. The END line closes
        // the last job and is never added as content.
        for (int i = contentIdx; i < lines.size(); i++) {
            ImportLine line = lines.get(i);
            String lineId = line.getContent()[0];
            
            // "IEF_EMPTY" is blanked in the row itself. lineId keeps the marker, though, so it
            // still counts as an identifier for grouping, and createJob strips it from the job
            // identifier.
            line.getContent()[0] = "IEF_EMPTY".equals(lineId) ? "" : lineId;
            
            // Throws only while no identifier has been seen in this file yet. After that, an empty
            // first cell belongs to the last identifier.
            if (StringUtils.isEmpty(lastLineId) && StringUtils.isEmpty(lineId)) {
                throw new IEFException(IEFError.IEF_1750_NO_IDENTIFIER);
            }

            if ("TYPE".equalsIgnoreCase(lineId)) {
                entries.add(createJob(meta, iFilePath, type, lastLineId, typeDefinition, headerColumnsByPath, jobLines));
                // The same list is reused for the next job, so createJob has to finish with its
                // lines before returning.
                jobLines.clear();

                type = new IuclidTypeIdentifier(line.getContent());
                typeDefinition = getTypeIdentifier(type);
                header = lines.get(i+1);
                headerColumnsByPath = validateHeader(type, typeDefinition, header);
                i++;
            } else {
                if (StringUtils.isNotEmpty(lineId)) {
                    if (StringUtils.isNotEmpty(lastLineId) && !jobLines.isEmpty()) {
                        entries.add(createJob(meta, iFilePath, type, lastLineId, typeDefinition, headerColumnsByPath, jobLines));
                        jobLines.clear();
                    }
                    lastLineId = lineId;
                }

                if (!"END".equalsIgnoreCase(lineId)) {
                    jobLines.add(line);
                }
            }
        }
        if (!jobLines.isEmpty()) {
            entries.add(createJob(meta, iFilePath, type, lastLineId, typeDefinition, headerColumnsByPath, jobLines));
        }

        // One random event id ties the progress reports of both resolvers to this import.
        String importEvtId = UUID.randomUUID().toString();
        this.observer.next(ImporterEvent.JOBS, importEvtId, entries.size(), entries.size());

        this.invRefResolver.resolveAll(importEvtId, this.observer);

        // Unlike the inventory resolver, the document resolver receives every job of the file
        // before it resolves.
        this.docRefResolver.addJobs(entries);
        this.docRefResolver.resolveAll(importEvtId, this.observer);

        // Runs only after both resolvers have finished with all jobs.
        postValidateJobs(entries);

        return entries;
    }

    /**
     * Builds one job from a header and rows supplied by the caller, without a file. The header's
     * first column is not required to be the identifier column, and the meta is synthesized with
     * date format "DD/MM/YYYY" and hint PICKLIST_MIN_MATCH_AMOUNT = 1. The identifier "IEF_EMPTY"
     * becomes an empty job identifier in createJob. The observer is not reset, no jobs are handed
     * to the document resolver, and postValidateJobs is not called.
     */
    public ImportJob importBlock(String iuclidId,
                                 IuclidTypeIdentifier typeId,
                                 JsonNode typeDef,
                                 ImportLine headerLine,
                                 List<ImportLine> lines) {
        this.blockRefResolver.clearTypes();
        this.invRefResolver.clear();
        this.docRefResolver.clear();

        Map<String, Integer> headerColumnsByPath = validateHeader(typeId, typeDef, headerLine, false);

        ImportExportMeta meta = new ImportExportMeta(iuclidClient.getVersion());
        meta.setIuclidId(iuclidId);
        meta.setDateFormat("DD/MM/YYYY");
        meta.getProcessingHints().put("PICKLIST_MIN_MATCH_AMOUNT", 1);

        // ImportFilePath(null) leaves the job's file path null.
        ImportJob importedTable = createJob(meta, new ImportFilePath(null), typeId, "IEF_EMPTY", typeDef, headerColumnsByPath, lines);

        // The job's own id serves as the event id for both resolvers.
        this.invRefResolver.resolveAll(importedTable.getId(), this.observer);
        this.docRefResolver.resolveAll(importedTable.getId(), this.observer);

        return importedTable;
    }

    /**
     * Looks up the type definition for the identifier and throws IEF_1720 when there is none.
     */
    private JsonNode getTypeIdentifier(IuclidTypeIdentifier type) {
        JsonNode typeDefinition = this.typeDefinitions.get(type);
        if (typeDefinition == null) {
            throw new IEFException(IEFError.IEF_1720_NO_TYPEDEF, type.getIdentifier());
        }

        return typeDefinition;
    }

    /**
     * Meta entries are the lines before the first TYPE line. Problems are collected so that all of
     * them are reported together: one error is thrown as is, several as IEFMultiException. Only an
     * empty list and a missing TYPE line stop the check at once. For each key, the first matching
     * line wins and later duplicates are ignored, and the value is read from the second cell.
     */
    private static ImportExportMeta validateMeta(char separator, List<ImportLine> entries) {
        if (entries.isEmpty()) {
            throw new IEFException(IEFError.IEF_1700_NO_CONTENT);
        }

        List<IEFException> exceptions = new ArrayList<>();

        ImportLine lastLine = entries.get(entries.size() - 1);
        // The first cell of the last remaining line must be END, ignoring case.
        if (!"END".equalsIgnoreCase(lastLine.getContent()[0])) {
            exceptions.add(new IEFException(IEFError.IEF_1730_NO_END, "END"));
        }

        int firstTypeIndex = entries.stream().filter(e -> "TYPE".equalsIgnoreCase(e.getContent()[0])).limit(1)
                .map(entries::indexOf).findFirst().orElse(-1);

        if (firstTypeIndex < 0) {
            throw new IEFException(IEFError.IEF_1800_MISSING_ENTRY, "TYPE");
        }

        List<ImportLine> metaEntries = entries.subList(0, firstTypeIndex);

        Optional<String> version = metaEntries.stream()
                .filter(e -> "VERSION".equalsIgnoreCase(e.getContent()[0]))
                .map(e -> e.getContent()[1])
                .findFirst();
        if (version.isEmpty()) {
            exceptions.add(new IEFException(IEFError.IEF_1800_MISSING_ENTRY, "VERSION"));
        }

        Optional<String> templateVersion = metaEntries.stream()
                .filter(e -> "TEMPLATE_VERSION".equalsIgnoreCase(e.getContent()[0]))
                .map(e -> e.getContent()[1])
                .findFirst();
        if (templateVersion.isEmpty()) {
            exceptions.add(new IEFException(IEFError.IEF_1800_MISSING_ENTRY, "TEMPLATE_VERSION"));
        } else if (!Arrays.asList(TEMPLATE_VERSION_COMPATIBILITY).contains(templateVersion.get())) {
            exceptions.add(new IEFException(IEFError.IEF_1810_TEMPLATE_VERSION,
                    templateVersion.get(), ImportExportType.CSV.name(), "1.2"));
        }

        Optional<String> iuclidVersion = metaEntries.stream()
                .filter(e -> "IUCLID_VERSION".equalsIgnoreCase(e.getContent()[0]))
                .map(e -> e.getContent()[1])
                .findFirst();
        if (iuclidVersion.isEmpty()) {
            exceptions.add(new IEFException(IEFError.IEF_1800_MISSING_ENTRY, "IUCLID_VERSION"));
        }

        Optional<String> dateFormat = metaEntries.stream()
                .filter(e -> "DATE".equalsIgnoreCase(e.getContent()[0]))
                .map(e -> e.getContent()[1])
                .findFirst();
        if (dateFormat.isEmpty()) {
            exceptions.add(new IEFException(IEFError.IEF_1800_MISSING_ENTRY, "DATE"));
        } else if (!DateTypeImporter.DATE_FORMAT_PATTERNS.containsKey(dateFormat.get())) {
            exceptions.add(new IEFException(IEFError.IEF_1820_DATE_FORMAT, dateFormat.get(), String
                    .join(", ", DateTypeImporter.DATE_FORMAT_PATTERNS.keySet())));
        }

        Optional<ImportLine> parentOpt = metaEntries.stream()
                .filter(e -> "PARENT".equalsIgnoreCase(e.getContent()[0]))
                .findFirst();
        if (parentOpt.isPresent()) {
            ImportLine parent = parentOpt.get();
            // PARENT needs at least three cells. Only the second one, the parent type, is checked
            // here; it must be a type that has documents.
            if (parent.getContent().length < 3) {
                exceptions.add(new IEFException(IEFError.IEF_1830_PARENT_FORMAT, "PARENT"));
            } else {
                if (!IuclidEntityType.hasDocuments(parent.getContent()[1])) {
                    exceptions.add(new IEFException(IEFError.IEF_1840_PARENT_TYPE, "PARENT",
                            String.join(", ", IuclidEntityType.SUBSTANCE.toString(),
                                              IuclidEntityType.MIXTURE.toString(),
                                              IuclidEntityType.TEMPLATE.toString())));
                }
            }
        }

        // CREATE_REPLACE applies when no ACTION line exists. valueOf needs the exact constant
        // name, so "merge" is reported as IEF_1870.
        ImportActionTypes action = ImportActionTypes.CREATE_REPLACE;
        Optional<ImportLine> actionOpt = metaEntries.stream()
                .filter(e -> "ACTION".equalsIgnoreCase(e.getContent()[0]))
                .findFirst();
        if (actionOpt.isPresent()) {
            ImportLine actionLine = actionOpt.get();
            if (actionLine.getContent().length < 2) {
                exceptions.add(new IEFException(IEFError.IEF_1860_ACTION_FORMAT, "ACTION"));
            } else {
                String actionStr = actionLine.getContent()[1];
                try {
                    action = ImportActionTypes.valueOf(actionStr);
                } catch (IllegalArgumentException ex) {
                    exceptions.add(new IEFException(IEFError.IEF_1870_ACTION_TYPE, "ACTION",
                            String.join(", ", ImportActionTypes.CREATE_REPLACE.toString(),
                                    ImportActionTypes.MERGE.toString())));
                }
            }
        }

        // IEF_CUSTOM values are kept in file order. A line holding only the key adds nothing.
        List<String> custom = metaEntries.stream()
                .filter(e -> "IEF_CUSTOM".equalsIgnoreCase(e.getContent()[0]) && e.getContent().length > 1)
                .map(c -> c.getContent()[1])
                .collect(Collectors.toList());

        List<String> allowedMetaHeaders = Arrays.asList(
                "VERSION", "TEMPLATE_VERSION", "IUCLID_VERSION",
                "DATE", "PARENT", "ACTION",
                "IEF_CUSTOM");
        // Any meta key outside this list, compared ignoring case, is an error.
        if (metaEntries.stream().anyMatch(e -> allowedMetaHeaders.stream().noneMatch(m -> m.equalsIgnoreCase(e.getContent()[0])))) {
            exceptions.add(new IEFException(IEFError.IEF_1850_CUSTOM_META, "IEF_CUSTOM"));
        }

        if (!exceptions.isEmpty()) {
            throw exceptions.size() == 1
                    ? exceptions.get(0)
                    : new IEFMultiException(exceptions);
        }

        // Every get() here has a value, because each missing entry above added an exception and
        // threw.
        return new ImportExportMeta(separator, version.get(), templateVersion.get(), iuclidVersion.get(),
                dateFormat.get(), action, custom);
    }

    private Map<String, Integer> validateHeader(
           IuclidTypeIdentifier type,
           JsonNode typeDefinition,
           ImportLine header
    ) {
        return validateHeader(type, typeDefinition, header, true);
    }

    /**
     * Registers the type's block-reference types with blockRefResolver, and createJob depends on
     * that registration. The method then maps each non-empty header cell, trimmed, to its column
     * index. NAME and the three IEF_ columns need no definition. Every other cell is a dot path
     * that must exist in the definition, and a path of Block type must be a registered
     * block-reference type. Example: header "NAME;A.B;;C" gives {NAME:0, A.B:1, C:3}, and column 2
     * stays unmapped. With duplicate cells, the later column wins.
     */
    private Map<String, Integer> validateHeader(
            IuclidTypeIdentifier type,
            JsonNode typeDefinition,
            ImportLine header,
            boolean identifierRequired
    ) {
        Map<String, Integer> columnsByPath = new HashMap<>();

        Set<String> blockRefTypes = DefinitionJsonUtil.getBlockRefTypesInDefinition(typeDefinition);
        blockRefResolver.addType(type.getIdentifier(), blockRefTypes);

        List<IEFException> exceptions = new ArrayList<>();
        for (int i = 0; i < header.getContent().length; i++) {
            String headerEntry = header.getContent()[i];

            // The identifier check compares the untrimmed cell ignoring case and throws
            // immediately, unlike the path checks, which are collected.
            if (identifierRequired && i == 0) {
                String identifierColumn = getIdentifierColumn(type);

                if (!headerEntry.equalsIgnoreCase(identifierColumn)) {
                    throw new IEFException(IEFError.IEF_1900_HEADER_ID, type.getIdentifier(), identifierColumn);
                }
            }
            if (!StringUtils.isEmpty(headerEntry)) {
                if (
                        !"NAME".equalsIgnoreCase(headerEntry)
                                && !"IEF_ORIGINID".equalsIgnoreCase(headerEntry)
                                && !"IEF_IUCLIDID".equalsIgnoreCase(headerEntry)
                                && !"IEF_COMMENT".equalsIgnoreCase(headerEntry)
                ) {
                    JsonNode headerDefinition = DefinitionJsonUtil.getEntryDefinition(typeDefinition, headerEntry.split("\\."));

                    if (headerDefinition == null) {
                        exceptions.add(new IEFException(IEFError.IEF_1910_HEADER_NO_TYPEDEF, headerEntry));
                    } else if (IuclidItemType.Block.getName().equals(headerDefinition.get("type").asText())) {
                        if (!blockRefTypes.contains(headerEntry)) {
                            exceptions.add(new IEFException(IEFError.IEF_1920_HEADER_BLOCK, headerEntry));
                        }
                    }
                }
        
                columnsByPath.put(headerEntry.trim(), i);
            }
        }

        if (!exceptions.isEmpty()) {
            throw exceptions.size() == 1
                    ? exceptions.get(0)
                    : new IEFMultiException(exceptions);
        }

        return columnsByPath;
    }

    /**
     * Two types identify their rows by a definition path instead of NAME. Such a column therefore
     * also goes through the definition lookup in validateHeader.
     */
    private String getIdentifierColumn(IuclidTypeIdentifier type) {
        if (IuclidEntityType.LITERATURE.toString().equalsIgnoreCase(type.getIdentifier())) {
            return "GeneralInfo.CompanyOwnerStudyNo";
        }
        else if (IuclidEntityType.REFERENCE_SUBSTANCE.toString().equalsIgnoreCase(type.getIdentifier())) {
            return "ReferenceSubstanceName";
        }
        
        return "NAME";
    }

    /**
     * Strips a byte order mark from the first cell of the first record and decodes %x0D/%x0A in
     * every cell. Line numbers are 1-based record positions taken before any removal, so they
     * still point at the original records. A quoted multi-line record counts once. Empty lines and
     * comment lines are dropped. A sep= line is dropped only when it is first after earlier
     * removals: for [blank, "sep=;", VERSION…], the blank goes and the sep line shifts to index 0
     * and goes too.
     */
    private static List<ImportLine> clean(List<String[]> entries) {

        if (!entries.isEmpty()) {
            String[] firstLine = entries.get(0);
            if (firstLine.length > 0 && !firstLine[0].isEmpty()) {
                String firstEntry = firstLine[0];
                char firstChar = firstEntry.charAt(0);
                char bomChar = (char) 0xFEFF;
                if (bomChar == firstChar) {
                    firstLine[0] = firstEntry.substring(1);
                }
            }
        }
        
        List<ImportLine> lines = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            String[] lineEntries = Arrays.stream(entries.get(i))
                    .map(Importer::importCRLF)
                    .toArray(String[]::new);

            lines.add(new ImportLine(i + 1, lineEntries));
        }

        for (int i = 0; i < lines.size(); i++) {
            ImportLine line = lines.get(i);
            if (line.isEmpty() || line.isComment()
                    || (line.isExcelSeparator() && (i == 0))) {
                lines.remove(i);
                // Stepping back re-checks the element that shifted into position i.
                i -= 1;
            }
        }

        return lines;
    }

    /**
     * Builds one job from its rows. blockRefResolver keeps its registered types but has its
     * collected blocks cleared, so block references are resolved per job. The identifier, action,
     * special IEF_ columns and line numbers are set first. Unmapped values are recorded as a job
     * error, not thrown. Each row is then written into the JSON along the definition's ordered
     * block tree, block references are resolved, and empty fields are removed.
     */
    private ImportJob createJob(
            ImportExportMeta meta,
            ImportFilePath iFilePath,
            IuclidTypeIdentifier entityType, String entityIdentifier, JsonNode typeDefinition,
            Map<String, Integer> headerColumnsByPath, List<ImportLine> lines
    ) {
        this.blockRefResolver.clearContent();

        Map<String, Integer> jobHeaderColumnsByPath = new HashMap<>();
        // The verifier works on a per-job copy, so the map shared by later jobs of the same type
        // stays as validateHeader returned it.
        jobHeaderColumnsByPath.putAll(headerColumnsByPath);
        
        ImporterBackwardsCompatibilityVerifier backwardsCompatibilityVerifier
                = new ImporterBackwardsCompatibilityVerifier(meta, typeDefinition);
        backwardsCompatibilityVerifier.verify(jobHeaderColumnsByPath, lines);

        ImportJob importJob = new ImportJob(entityType.getIdentifier());
        importJob.setIuclidId(meta.getIuclidId());
        importJob.setFilePath(iFilePath.getFilePath());
        // Removes every occurrence of the marker, so "X_IEF_EMPTY" would become "X_".
        importJob.setIdentifier(entityIdentifier.replace("IEF_EMPTY", ""));
        importJob.setAction(meta.getAction());

        // Each special column takes the first non-empty value in the job's rows, or "" if none has
        // one. IEF_IUCLIDID overrides the id taken from the meta.
        if (jobHeaderColumnsByPath.containsKey("IEF_ORIGINID")) {
            importJob.setOriginId(getFirstColumnValue("IEF_ORIGINID", jobHeaderColumnsByPath, lines));
        }
        if (jobHeaderColumnsByPath.containsKey("IEF_IUCLIDID")) {
            importJob.setIuclidId(getFirstColumnValue("IEF_IUCLIDID", jobHeaderColumnsByPath, lines));
        }
        if (jobHeaderColumnsByPath.containsKey("IEF_COMMENT")) {
            importJob.setComment(getFirstColumnValue("IEF_COMMENT", jobHeaderColumnsByPath, lines));
        }

        lines.forEach(line -> importJob.addLineNumber(line.getLineNumber()));

        // A non-empty cell in a column that no header entry maps to is surplus. With the header
        // example above, any value in column 2 triggers this error.
        if (
                lines.stream()
                .anyMatch(l -> IntStream.range(0, l.getContent().length)
                                .anyMatch(i -> StringUtils.isNotEmpty(l.getContent()[i])
                                    && !jobHeaderColumnsByPath.containsValue(i)))
        ) {
            importJob.addError("Surplus value(s) found in lines "
                    + lines.get(0).getLineNumber() + " - " + lines.get(lines.size() - 1).getLineNumber()
                    + ", not matching a content column, provided by the header line");
        }

        ObjectNode jobNode = this.om.createObjectNode();
        importJob.setJson(jobNode);

        BlockPaths orderedBlockPaths = DefinitionJsonUtil.getOrderedBlockPaths(
                "", (ArrayNode) typeDefinition.get("contents")
        );

        // Rows are written in file order, each starting from the root job node.
        for (ImportLine line : lines) {
            processBlockForLine(entityType, meta, iFilePath, importJob, orderedBlockPaths, line, jobHeaderColumnsByPath, typeDefinition, jobNode);
        }
        // Runs once per job, after every row has registered its block nodes.
        blockRefResolver.resolve(importJob, this.partialImport);
        
        // The merge flag is passed on to removeEmptyFields.
        boolean isMergeAction = ImportActionTypes.MERGE.equals(importJob.getAction());
        removeEmptyFields(jobNode, isMergeAction);

        return importJob;
    }

    /**
     * Callers check containsKey first; an absent column would fail when the null Integer is
     * unboxed. Rows shorter than the column are skipped.
     */
    private String getFirstColumnValue(String column, Map<String, Integer> headerColumnsByPath, List<ImportLine> lines) {
        int colIdx = headerColumnsByPath.get(column);
        return lines.stream()
            .filter(line -> (line.getContent().length > colIdx) && !StringUtils.isEmpty(line.getContent()[colIdx]))
            .map(line -> line.getContent()[colIdx])
            .findFirst()
            .orElse("");
    }

    /**
     * Writes one row into the job JSON for one block and then recurses into its child blocks.
     * Children receive the same root node, because every path is absolute from the root. When
     * removeEmptyLines is on and the row is empty for this block, the block and all its children
     * are skipped. For block-reference paths, the node is registered with blockRefResolver and
     * given the row's UUID from that path's column.
     */
    private void processBlockForLine(
            IuclidTypeIdentifier entityType,
            ImportExportMeta meta,
            ImportFilePath iFilePath,
            ImportJob importJob,
            BlockPaths blockPath,
            ImportLine line,
            Map<String, Integer> headerColumnsByPath,
            JsonNode typeDefinition,
            ObjectNode parentNode
    ) {
        if (this.removeEmptyLines && blockPath.isEmpty(line.getContent(), headerColumnsByPath, typeDefinition, true)) {
            return;
        }

        ObjectNode blockNode = DefinitionJsonUtil.addEmptyBlockEntry(
                blockPath.getPath(), typeDefinition, parentNode,
                blockPath.isEmpty(line.getContent(), headerColumnsByPath, typeDefinition, false));

        Set<String> blockRefs = this.blockRefResolver.getByType(entityType.getIdentifier());
        if (blockRefs.contains(blockPath.getPath())) {
            this.blockRefResolver.addBlock(
                    blockPath.getPath(),
                    DefinitionJsonUtil.getEntryDefinition(typeDefinition, blockPath.getPath()),
                    blockNode);

            if (headerColumnsByPath.containsKey(blockPath.getPath())) {
                // A row shorter than the header yields null here, which counts as no reference.
                String blockRefId = headerColumnsByPath.get(blockPath.getPath()) < line.getContent().length
                        ? line.getContent()[headerColumnsByPath.get(blockPath.getPath())] : null;
                if (!StringUtils.isEmpty(blockRefId)) {
                    try {
                        // An invalid UUID only adds a job error; the text is still stored as the
                        // block's uuid.
                        UUID.fromString(blockRefId);
                    } catch (IllegalArgumentException ex) {
                        importJob.addError("Block does not have valid UUID format for referencing: "
                                + blockPath.getPath() + " - " + blockRefId);
                    }
                    blockNode.set("uuid", blockNode.textNode(blockRefId));
                }
            }
        }

        for (String elementPath : blockPath.getElementPaths()) {
            // Paths are dot-separated. "A.B.C" gives parent ["A","B"] and leaf "C".
            String[] attrElems = elementPath.split("\\.");

            String[] parentPathElems = getParentPathElems(attrElems);

            JsonNode parentEntryDef = DefinitionJsonUtil.getEntryDefinition(typeDefinition, parentPathElems);
            ObjectNode entryDef = (ObjectNode) DefinitionJsonUtil.getEntryDefinition(typeDefinition, attrElems);

            String[] fieldPaths = new String[1];
            fieldPaths[0] = elementPath;

            for (String fieldPath : fieldPaths) {

                if (headerColumnsByPath.containsKey(fieldPath)) {
                    int headerIndex = headerColumnsByPath.get(fieldPath);

                    // A column beyond the end of a row shorter than the header is treated as
                    // empty; the remaining fields and child blocks are still processed.
                    if (headerIndex >= line.getContent().length) {
                        continue;
                    }

                    String columnContent = line.getContent()[headerIndex];
                    // Finds the node currently standing for the parent path in the job JSON,
                    // returning its path key and node. The node is cast to ObjectNode.
                    AbstractMap.SimpleEntry<String, JsonNode> parentEntry = DefinitionJsonUtil.getLatestNodeByPath(parentNode, parentPathElems);

                    addEntryToJobContent(iFilePath, meta, importJob, fieldPath, parentEntryDef, entryDef, parentEntry.getKey(), (ObjectNode) parentEntry.getValue(), columnContent);
                }
            }
        }

        for (BlockPaths childBlockPath : blockPath.getBlockPaths()) {
            processBlockForLine(entityType, meta, iFilePath, importJob, childBlockPath, line, headerColumnsByPath, typeDefinition, parentNode);
        }
    }

    /**
     * ["A","B"] gives ["A"], and ["X"] gives an empty array, meaning the root. Null or empty input
     * also gives an empty array.
     */
    private String[] getParentPathElems(String[] attrElems) {
        if (attrElems != null && attrElems.length != 0) {
            return Arrays.copyOfRange(attrElems, 0, attrElems.length - 1);
        }
        return new String[0];
    }

    /**
     * Empty cells are skipped, so they never write anything. The exact text "IEF_NIL" writes a
     * JSON null. Outside MERGE it also records a NIL_NON_MERGE violation, but the null is still
     * written. Types that GeneralTypeImporter does not handle are stored as plain text, and all
     * others are converted by it. A new GeneralTypeImporter is built for each cell, sharing the
     * three resolvers.
     */
    private void addEntryToJobContent(
            ImportFilePath iFilePath,
            ImportExportMeta meta,
            ImportJob importJob,
            String headerEntry,
            JsonNode parentDefinition,
            ObjectNode entryDefinition,
            String parentPath,
            ObjectNode parentNode,
            String contentEntry
    ) {
        if (StringUtils.isEmpty(contentEntry)) {
            return;
        }

        String entryType = entryDefinition.get("type").asText();
        String[] attrElems = headerEntry.split("\\.");

        String leafAttr = attrElems[attrElems.length - 1];
        // With no parent key the field sits at the root, so its path is the leaf alone.
        String fieldPath = parentPath != null
                ? parentPath + "." + leafAttr
                : leafAttr;

        GeneralTypeImporter typeImporter = new GeneralTypeImporter(
                importJob, phraseGroupMappings, phraseGroups,
                meta.getDateFormat(), meta.getSeparator(), meta.getProcessingHints(),
                iFilePath, this.docRefResolver, this.invRefResolver, this.blockRefResolver);

        if ("IEF_NIL".equals(contentEntry)) {
            parentNode.set(leafAttr, parentNode.nullNode());

            if (!ImportActionTypes.MERGE.equals(meta.getAction())) {
                importJob.addViolation(fieldPath, new DocumentViolation(DocumentViolationCode.NIL_NON_MERGE));
            }
        } else if (!typeImporter.isImportingType(entryType)) {
            parentNode.set(leafAttr, parentNode.textNode(contentEntry));
        } else {
            typeImporter.importValue(parentNode, entryDefinition, leafAttr, fieldPath, contentEntry);
        }
    }

    /**
     * Restores line breaks written as literal escapes: "a%x0D%x0Ab" becomes "a\r\nb". Null and
     * empty values are returned unchanged.
     */
    private static String importCRLF(String value) {
        if (StringUtils.isEmpty(value)) {
            return value;
        }

        return value
                .replace("%x0D", "\r")
                .replace("%x0A", "\n");
    }

    /**
     * Read by validateTypes on the next importFile call.
     */
    public void setRestrictImportToDocuments(boolean restrict) {
        this.restrictImportToDocuments = restrict;
    }

    /**
     * The document resolver captured the value when it was built, so a change must also be
     * forwarded to it.
     */
    public void setSearchDocRefsByUuid(boolean search) {
        this.searchDocRefsByUuid = search;
        this.docRefResolver.setSearchDocRefsByUuid(search);
    }

    /**
     * The field is inherited and is read by processBlockForLine while rows are written.
     */
    public void setRemoveEmptyLines(boolean removeEmptyLines) {
        this.removeEmptyLines = removeEmptyLines;
    }

}
