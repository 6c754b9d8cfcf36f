/*
 * Turns a single-sheet .xlsx workbook into a custom working context. Rows 0 to 4 hold labelled
 * metadata, a header row sits at row 5 or 6, and every later row may open one ToC node and name
 * one document type. importFile runs the steps in a fixed order: readMeta checks the labels,
 * readHeaderRow finds the header, readHeader locates the first document column, and readLevels
 * builds the TocNode tree while checking each document type against the IuclidDefinition. The
 * result bundles a WorkingContextDefinition, the mapped WorkingContext and a .json file name.
 */
package eu.gartario.esub.iuclid.io.importer;

import eu.gartario.esub.iuclid.client.dto.WorkingContext;
import eu.gartario.esub.iuclid.client.dto.WorkingContextAdmin;
import eu.gartario.esub.iuclid.client.entities.IuclidEntityType;
import eu.gartario.esub.iuclid.client.entities.TocDocument;
import eu.gartario.esub.iuclid.client.entities.TocNode;
import eu.gartario.esub.iuclid.client.entities.WorkingContextDefinition;
import eu.gartario.esub.iuclid.definition.IuclidDefinition;
import eu.gartario.esub.iuclid.definition.IuclidTypeIdentifier;
import eu.gartario.esub.iuclid.io.exporter.WorkingCtxExcelExporter;
import eu.gartario.esub.iuclid.util.ExcelHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class WorkingCtxExcelImporter {

    /**
     * Splits "code - title" cell text; the lazy first group stops at the first spaced hyphen, so
     * "1.2 - Composition - Main" gives code "1.2" and title "Composition - Main".
     */
    public static final Pattern CODE_TITLE_SPLIT_REGEX = Pattern.compile("^(.*?) +\\- +(.*)$");
    /**
     * Only these entity types are accepted in the 'Applicable For' metadata row.
     */
    public static final IuclidEntityType[] APPLICABLE_TYPES = new IuclidEntityType[]{IuclidEntityType.SUBSTANCE, IuclidEntityType.MIXTURE, IuclidEntityType.TEMPLATE};

    private final IuclidDefinition definition;
    private final ExcelHelper helper = new ExcelHelper();

    public WorkingCtxExcelImporter(IuclidDefinition definition) {
        this.definition = definition;
    }

    public WorkingContextAdmin importFile(Path filepath) throws IOException {
        // Loads the whole file into memory and passes only the bare file name, without
        // directories, as the name used for the root code and output file.
        return importFile(filepath.getFileName().toString(), Files.readAllBytes(filepath));
    }

    public WorkingContextAdmin importFile(String filename, byte[] fileContent) throws IOException {
        // Both the stream and the workbook are closed by try-with-resources, including when
        // validation throws.
        try(InputStream is = new ByteArrayInputStream(fileContent); var wb = new XSSFWorkbook(is)) {
            if (wb.getNumberOfSheets() != 1) {
                throw new IllegalArgumentException("Expected exactly one workbook sheet");
            }
            var sheet = wb.getSheetAt(0);

            // The order matters: the header row index depends on rows 5 and 6 after the metadata,
            // and the document start column is derived from the header row.
            WorkingContextMeta meta = readMeta(sheet);
            int headerRowIdx = readHeaderRow(sheet);
            int docStartIdx = readHeader(sheet, headerRowIdx);

            WorkingContextDefinition wcd = new WorkingContextDefinition();
            wcd.setProvider(meta.provider);
            wcd.setTitle(meta.title);
            wcd.setApplicableFor(meta.applicableFor);

            TocNode rootNode = readLevels(sheet, meta, headerRowIdx, docStartIdx);
            // Overrides the code readLevels gave the root (the metadata title) with the file name;
            // the root title stays the metadata title.
            rootNode.setCode(filename); // title should be the title of the working ctx itself

            // valueOf cannot fail here because readMeta already checked applicableFor against
            // APPLICABLE_TYPES.
            var wc = WorkingContext.map(IuclidEntityType.valueOf(meta.applicableFor), rootNode);
            wc.setCustom(true);
            wc.setCustomView(meta.customView);

            // "ctx.xlsx" becomes "ctx.json"; the match is case-sensitive, so a name not ending in
            // lowercase ".xlsx" is kept unchanged.
            return new WorkingContextAdmin(filename.replaceAll("^(.*)\\.xlsx$", "$1.json"), wcd, wc);
        }
    }

    /**
     * Each of rows 0 to 4 must carry its exact label in column A, and its value is read from
     * column B.
     */
    private WorkingContextMeta readMeta(XSSFSheet sheet) {
        WorkingContextMeta meta = new WorkingContextMeta();

        Row providerRow = sheet.getRow(0);
        if (!"Provider".equals(helper.getCellAsString(providerRow.getCell(0)))) {
            throw new IllegalArgumentException("Expected 'Provider' as 1. row");
        }
        meta.setProvider(helper.getCellAsString(providerRow.getCell(1)));

        Row titleRow = sheet.getRow(1);
        if (!"Title".equals(helper.getCellAsString(titleRow.getCell(0)))) {
            throw new IllegalArgumentException("Expected 'Title' as 2. row");
        }
        meta.setTitle(helper.getCellAsString(titleRow.getCell(1)));

        Row applicableForRow = sheet.getRow(2);
        if (!"Applicable For".equals(helper.getCellAsString(applicableForRow.getCell(0)))) {
            throw new IllegalArgumentException("Expected 'Applicable For' as 3. row");
        }
        meta.setApplicableFor(helper.getCellAsString(applicableForRow.getCell(1)));
        // Unknown names make valueOf throw, and known types outside APPLICABLE_TYPES throw inside
        // the try; both end in the single message below.
        try {
            var entityType = IuclidEntityType.valueOf(meta.getApplicableFor());
            if (Arrays.stream(APPLICABLE_TYPES).noneMatch(entityType::equals)) {
                throw new IllegalArgumentException("Invalid entity type"); // just to jump to error message below
            }
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException("'Applicable For' is not a valid IUCLID entity type. Must be SUBSTANCE, MIXTURE or TEMPLATE.");
        }

        Row customViewRow = sheet.getRow(3);
        if (!"Custom View".equals(helper.getCellAsString(customViewRow.getCell(0)))) {
            throw new IllegalArgumentException("Expected 'Custom View' as 4. row");
        }
        meta.setCustomView(helper.getCellAsString(customViewRow.getCell(1)));

        Row iuclidRow = sheet.getRow(4);
        if (!"IUCLID".equals(helper.getCellAsString(iuclidRow.getCell(0)))) {
            throw new IllegalArgumentException("Expected 'IUCLID' as 5. row");
        }
        meta.setIuclidVersion(helper.getCellAsString(iuclidRow.getCell(1)));

        return meta;
    }

    /**
     * Uses row 5 unless it is absent or has an empty first cell, then falls back to row 6; the
     * returned index is zero-based.
     */
    private int readHeaderRow(XSSFSheet sheet) {
        var headerRow = sheet.getRow(5);
        if (headerRow == null || StringUtils.isEmpty(helper.getCellAsString(headerRow.getCell(0)))) {
            headerRow = sheet.getRow(6);
        }
        if (headerRow == null) {
            throw new IllegalArgumentException("Header row is expected to 6. or 7. row");
        }
        if (!"Level 1".equals(helper.getCellAsString(headerRow.getCell(0)))) {
            throw new IllegalArgumentException("Header row is expected to start with 'Level 1' column");
        }
        return headerRow.getRowNum();
    }

    /**
     * Counts consecutive "Level" columns after the already checked "Level 1"; e.g. "Level 1",
     * "Level 2", "Level 3" then the first document column returns 3, and that column must begin
     * the exporter's DOCUMENT_COLUMNS sequence.
     */
    private int readHeader(XSSFSheet sheet, int headerRowIdx) {
        int lvlIdx = 1;
        var headerRow = sheet.getRow(headerRowIdx);

        boolean foundLevelEnd = false;
        while (!foundLevelEnd) {
            var colVal = helper.getCellAsString(headerRow.getCell(lvlIdx));
            // An empty cell before any non-Level column means the document columns are absent, so
            // the header is rejected.
            if (StringUtils.isEmpty(colVal)) {
                throw new IllegalArgumentException("Header row is missing essential columns");
            }

            if (colVal.startsWith("Level")) {
                lvlIdx++;
            } else {
                foundLevelEnd = true;
            }
        }

        int docIdx = lvlIdx;
        for (String col : WorkingCtxExcelExporter.DOCUMENT_COLUMNS) {
            if (!col.equals(helper.getCellAsString(headerRow.getCell(docIdx)))) {
                throw new IllegalArgumentException("Expected '" + col + "' column in header row");
            }
            docIdx++;
        }

        return lvlIdx;
    }

    /**
     * currentNodesByLevel keeps the last node opened at each level column; a node at level k
     * attaches to the entry at k-1, and deeper entries are dropped so later rows cannot attach to
     * a closed branch.
     */
    private TocNode readLevels(XSSFSheet sheet, WorkingContextMeta meta, int headerRowIdx, int docStartIdx) {
        boolean atEnd = false;
        int rowIdx = headerRowIdx + 1;
        TocNode rootNode = new TocNode();
        rootNode.setCode(meta.getTitle());
        rootNode.setTitle(meta.getTitle());

        Map<Integer, TocNode> currentNodesByLevel = new HashMap<>();
        Set<String> usedDocTypes = new HashSet<>();
        // Kept across rows, so a row holding only a document type attaches it to the most recently
        // opened node.
        TocNode currentNode = null;

        while (rowIdx <= sheet.getLastRowNum()) {
            var nodeRow = sheet.getRow(rowIdx);
            // A row counts as blank only when every level and document column is empty; such rows
            // are skipped.
            if (!isRowEmpty(nodeRow, docStartIdx)) { // probably isn't empty, because there can be other values further right than the documents, but just to be sure
                boolean foundLevel = false;

                int currentLvlIdx = 0;
                // Scans all level columns, not just up to the first hit, so a row with two node
                // cells is rejected.
                while (currentLvlIdx < docStartIdx) {
                    String levelVal = helper.getCellAsString(nodeRow.getCell(currentLvlIdx));
                    if (!StringUtils.isEmpty(levelVal)) {
                        if (foundLevel) {
                            throw new IllegalArgumentException("Found more than one ToC node in row levels");
                        }
                        foundLevel = true;

                        currentNode = new TocNode();
                        splitAndSetCodeTitle(currentNode, levelVal);

                        // Level 0 is never removed once set, because removal starts at
                        // currentLvlIdx + 1, so this only triggers before the first root-level
                        // node.
                        if (!currentNodesByLevel.containsKey(0) && currentLvlIdx != 0) {
                            throw new IllegalArgumentException("First ToC node must be on root level");
                        }
                        if (currentLvlIdx == 0) {
                            rootNode.addSection(currentNode);
                        } else {
                            int parentLvlIdx = currentLvlIdx - 1;
                            if (!currentNodesByLevel.containsKey(parentLvlIdx)) {
                                throw new IllegalArgumentException("ToC node has no parent node: " + currentNode.getCode() + " - " + currentNode.getTitle());
                            }
                            currentNodesByLevel.get(parentLvlIdx).addSection(currentNode);
                        }

                        // Example: after A at level 0, B at level 1 and C at level 0, entry 1 is
                        // removed, so a following level-2 node fails with "no parent".
                        currentNodesByLevel.put(currentLvlIdx, currentNode);
                        for (int i = currentLvlIdx + 1; i < docStartIdx; i++) {
                            currentNodesByLevel.remove(i);
                        }
                    }
                    currentLvlIdx++;
                }

                // Only the first document column is read as the type; the other document columns
                // only count toward the blank-row check.
                String docType = helper.getCellAsString(nodeRow.getCell(docStartIdx));
                if (StringUtils.isNotEmpty(docType)) {
                    if (currentNode == null) {
                        throw new IllegalArgumentException("Document cannot exist without a ToC node: " + docType);
                    }

                    var docTypeId = new IuclidTypeIdentifier(docType);
                    // Rejects identifiers whose main type is an entity rather than a document
                    // type, before the definition lookup.
                    if (!IuclidEntityType.isDocument(docTypeId.getMaintype())) {
                        throw new IllegalArgumentException("Entity types are not allowed to be used as a document type: " + docType);
                    }

                    if (!definition.getDocumentDefinitions().containsKey(docType)) {
                        throw new IllegalArgumentException("Document type does not exist in IUCLID definition: " + docType);
                    }

                    // Each document type may appear once in the whole tree, not just once per
                    // node.
                    if (usedDocTypes.contains(docType)) {
                        throw new IllegalArgumentException("Document type cannot be used multiple times in same working context / ToC: " + docType);
                    }
                    usedDocTypes.add(docType);

                    TocDocument tocDoc = new TocDocument();
                    tocDoc.setCode(docType);
                    // Copies title, suggested name and the single flag from the complete ToC when
                    // it lists this type; otherwise only the code is set.
                    Optional<TocDocument> completeTocDoc = findCompleteTocDoc(meta.getApplicableFor(), docType);
                    if (completeTocDoc.isPresent()) {
                        tocDoc.setTitle(completeTocDoc.get().getTitle());
                        tocDoc.setSuggestedDocumentName(completeTocDoc.get().getSuggestedDocumentName());
                        tocDoc.setSingle(completeTocDoc.get().isSingle());
                    }
                    currentNode.addDocument(tocDoc);
                }
            }
            rowIdx++;
        }

        // A tree with nodes but no document types is rejected.
        if (usedDocTypes.isEmpty()) {
            throw new IllegalArgumentException("The ToC does not contain any document type");
        }

        return rootNode;
    }

    private Optional<TocDocument> findCompleteTocDoc(String applicableFor, String docType) {
        // Looks up the full tree for the entity type, e.g. "COMPLETE.SUBSTANCE"; when none is
        // defined, no metadata is copied.
        TocNode completeToc = definition.getTrees().get("COMPLETE." + applicableFor.toUpperCase());
        if (completeToc == null) {
            return Optional.empty();
        }
        // Returns the first matching document in flatten order, skipping nodes with a null
        // document list.
        return completeToc.flatten().stream()
                .filter(node -> node.getDocuments() != null)
                .flatMap(node -> node.getDocuments().stream())
                .filter(doc -> doc.getCode().equals(docType))
                .findFirst();
    }

    /**
     * Text without a spaced hyphen, such as "Composition" or "1.2-Composition", gets an empty code
     * and the whole text as its title.
     */
    private void splitAndSetCodeTitle(TocNode currentNode, String levelVal) {
        var matcher = CODE_TITLE_SPLIT_REGEX.matcher(levelVal);
        if (matcher.matches()) {
            currentNode.setCode(matcher.group(1));
            currentNode.setTitle(matcher.group(2));
        } else {
            currentNode.setCode("");
            currentNode.setTitle(levelVal);
        }
    }

    private boolean isRowEmpty(Row row, int docStartIdx) {
        // A row never created in the sheet comes back as null and counts as blank.
        if (row == null) {
            return true;
        }

        // Checks the level columns plus every document column, so data to the right of them is
        // ignored.
        int endIdx = docStartIdx + WorkingCtxExcelExporter.DOCUMENT_COLUMNS.length;
        for (int i = 0; i < endIdx; i++) {
            if (StringUtils.isNotEmpty(helper.getCellAsString(row.getCell(i)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lombok generates the getters and setters used by readMeta and readLevels; importFile also
     * reads the fields directly.
     */
    @Data
    private class WorkingContextMeta {
        private String provider, title, applicableFor, customView, iuclidVersion;
    }

}
