/*
 * Builds an Excel workbook that serves as an import template for one IUCLID document definition
 * and returns it as bytes. generateTemplate turns the definition into JSON, collects the field
 * paths for the column headers, and hands them to write. write creates the workbook styles, fills
 * a "Phrasegroups" sheet with every phrase group code and its phrases, and then fills an "IEF"
 * sheet with metadata rows, level rows and one column per field path. Picklist and unit cells on
 * the IEF sheet link to phrase group columns whose addresses the phrase sheet recorded first, so
 * the phrase sheet must be built before the IEF sheet.
 */
package eu.gartario.esub.iuclid.definition.io;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import eu.gartario.esub.iuclid.DocumentDefinition;
import eu.gartario.esub.iuclid.client.IuclidClient;
import eu.gartario.esub.iuclid.client.entities.IuclidEntityType;
import eu.gartario.esub.iuclid.client.entities.IuclidItemType;
import eu.gartario.esub.iuclid.client.entities.phrases.PhraseGroupElem;
import eu.gartario.esub.iuclid.definition.DefinitionEntry;
import eu.gartario.esub.iuclid.definition.IuclidDefinition;
import eu.gartario.esub.iuclid.definition.util.DefinitionJsonUtil;
import eu.gartario.esub.iuclid.io.CommonExportTypeData;
import eu.gartario.esub.iuclid.io.CommonImportExportMeta;
import eu.gartario.esub.iuclid.io.ImportActionTypes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Keeps per-call state in fields: the creation helper, the styles and the phrase group addresses
 * are replaced or cleared by each write call, and blockRefTypes by each generateTemplate call.
 */
public class ExcelExporter {
    
    private final static Logger logger = Logger.getLogger(ExcelExporter.class.getName());
    
    /**
     * POI measures column widths in 1/256 of a character width, so a width in characters is
     * multiplied by this value.
     */
    private final int FONT_UNIT = 256;
    /**
     * Upper bound on a column width in characters, which matches Excel's column width limit of 255
     * characters.
     */
    private final int MAX_CELL_CHARS = 255;
    private final IuclidClient iuclidClient;
    /**
     * Maps phrase group codes to their phrases; createPhrasegroupSheet and the Picklist branch of
     * getDetails both look codes up here.
     */
    private final Map<String, Set<PhraseGroupElem>> phrasegroups;
    /**
     * Addresses to phrasegroups by codes
     */
    private final Map<String, String> phrasegroupsAddresses = new HashMap<>();
    /**
     * Set by generateTemplate from the definition JSON; a block entry whose path is in this set
     * gets its own header column and the reference fill style.
     */
    private Set<String> blockRefTypes;
    
    /**
     * Bound to the current workbook in write; addComment and the hyperlink cells use it.
     */
    private CreationHelper creationHelper ;
    private CellStyle borderStyle;
    private CellStyle borderHighlightStyle;
    private CellStyle borderRefStyle;
    private CellStyle borderWarningStyle;
    private CellStyle boldBorderStyle;
    private CellStyle hyperlinkStyle;
    private ObjectMapper om = new ObjectMapper();
    
    /**
     * The phrase group map is kept by reference and is not copied.
     */
    public ExcelExporter(IuclidClient iuclidClient, Map<String, Set<PhraseGroupElem>> phrasegroups) {
        this.iuclidClient = iuclidClient;
        this.phrasegroups = phrasegroups;
    }
    
    /**
     * Entry point: entriesByPath is filled as a side effect of header collection, with a null path
     * standing for the root of the definition.
     */
    public byte[] generateTemplate(DocumentDefinition typeDefinition) throws IOException {
        final CommonImportExportMeta meta = new CommonImportExportMeta(iuclidClient.getVersion());
        ObjectMapper om = new ObjectMapper();
        JsonNode typeDefJson = om.valueToTree(typeDefinition);
        Map<String, DefinitionEntry> entriesByPath = new HashMap<>();
        // Must be assigned before getHeader and write run, because both the header recursion and
        // the level styling read blockRefTypes.
        blockRefTypes = DefinitionJsonUtil.getBlockRefTypesInDefinition(typeDefJson);
        return write(meta, new CommonExportTypeData(typeDefinition, null,
                getHeader(typeDefinition.getIdentifier(), blockRefTypes, entriesByPath, typeDefJson)));
    }

    /**
     * Builds the ordered column list: the identifier header and the three fixed IEF_ columns come
     * first, then the definition's field paths in the order of the definition. The LinkedHashSet
     * keeps that order and drops any duplicate path.
     */
    private Set<String> getHeader(String type, Set<String> blockRefTypes, Map<String, DefinitionEntry> entriesByPath,
            JsonNode typeDefJson) {
        Set<String> headerValues = new LinkedHashSet<>();
        headerValues.add(IuclidDefinition.getIdentifierHeader(type));
        headerValues.add("IEF_ORIGINID");
        headerValues.add("IEF_IUCLIDID");
        headerValues.add("IEF_COMMENT");
        
        headerValues.addAll(getDefinitionEntries(blockRefTypes, entriesByPath, null, typeDefJson));
        return headerValues;
    }

    /**
     * Creates the workbook, writes it into memory and returns the bytes; try-with-resources closes
     * both the workbook and the stream even when writing fails.
     */
    private byte[] write(CommonImportExportMeta meta, CommonExportTypeData exportTypeData) throws IOException {
        // Cleared on each call so that codes from an earlier template cannot leak into the
        // hyperlinks of this one.
        phrasegroupsAddresses.clear();
        try (Workbook wb = new XSSFWorkbook()) {
            creationHelper = wb.getCreationHelper();
            // Cell styles belong to a single workbook, so they are created again for every new
            // workbook.
            setStyles(wb);

            // The phrase sheet is built first because it records the cell addresses that the IEF
            // sheet's hyperlinks need.
            createPhrasegroupSheet(wb, exportTypeData);
            createTypeSheet(wb, meta, exportTypeData);
            // The IEF sheet is created second, so it is moved to the front and made active, and
            // the file opens on it.
            wb.setSheetOrder("IEF", 0);
            wb.setActiveSheet(0);
            
            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                wb.write(out);
                return out.toByteArray();
            }
        }
    }

    /**
     * Create a Phrasegroup Sheet, finding and extracting phrasegroup codes from typedef json
     * @param wb
     * @param exportTypeData
     */
    private void createPhrasegroupSheet(Workbook wb, CommonExportTypeData exportTypeData) {
        // Phrase group codes are taken from the definition JSON, and each code gets one column,
        // with the code in row 0 and its phrases below.
        JsonNode typeDefJson = om.valueToTree(exportTypeData.getTypeDefinition());
        Set<String> pgCodes = DefinitionJsonUtil.getPhrasegroupCodes(typeDefJson);
        Sheet pgSheet = wb.createSheet("Phrasegroups");
        Row headerRow = pgSheet.createRow(0);
        int cellIdx = 0;
        // Sorting makes the column order alphabetical by code, independent of the iteration order
        // of the set.
        for (String pgCode : pgCodes.stream().sorted().collect(Collectors.toList())) {
            Cell pgCell = createCell(headerRow, cellIdx, pgCode, boldBorderStyle);
            phrasegroupsAddresses.put(pgCode, pgCell.getAddress().toString());
            // Each column is at least 20 characters wide: a 25-character code gives 25 * 256 =
            // 6400 units, and an 8-character code gives 20 * 256 = 5120.
            pgSheet.setColumnWidth(cellIdx, calcColumnWidth(pgCode.length() > 20 ? pgCode.length() : 20));
            int rowIdx = 1;
            
            // Every code found in the definition needs an entry in the phrasegroups map; without
            // one this loop fails with a NullPointerException.
            for (PhraseGroupElem pg : phrasegroups.get(pgCode)) {
                // Rows are shared by all columns, so an existing row is reused, which keeps the
                // cells that earlier columns already wrote into it.
                Row row = pgSheet.getRow(rowIdx);
                if (row == null) {
                    row = pgSheet.createRow(rowIdx);
                }
                // Obsolete phrases get the italic grey warning style, and all other phrases get
                // the plain bordered style.
                createCell(row, cellIdx, pg.getPhrase().getText(), pg.isObsolete() ? borderWarningStyle : borderStyle);
                rowIdx++;
            }
            cellIdx++;
        }
    }

    /**
     * Lays out the IEF sheet from top to bottom: metadata rows, the TYPE row, Field Number, Field
     * Level, one row per path level, then Field Title, Field Type, Field Details, Phrasegroup and
     * Field Path. Column 0 holds the labels, and column n+1 belongs to the n-th header.
     */
    private void createTypeSheet(Workbook wb, CommonImportExportMeta meta, CommonExportTypeData exportTypeData) {
        JsonNode typeDefJson = om.valueToTree(exportTypeData.getTypeDefinition());
        Sheet typeSheet = wb.createSheet("IEF");

        // rowIdx always points at the next free row, because the optional PARENT row shifts every
        // row after it.
        int rowIdx = 0;
        Row metaTypeRow = typeSheet.createRow(rowIdx);
        createCell(metaTypeRow, 0, "Generated at", boldBorderStyle);
        createCell(metaTypeRow, 1, Instant.now().toString(), borderStyle);
        rowIdx++;
        Row metaNameRow = typeSheet.createRow(rowIdx);
        createCell(metaNameRow, 0, "VERSION", boldBorderStyle);
        createCell(metaNameRow, 1, meta.getVersion(), borderStyle);
        // The comment box is anchored next to the value cell, in column 1 of the same row.
        addComment(creationHelper, typeSheet, rowIdx, 1, metaNameRow.getCell(1), "IIP",
                "Mandatory: IIP/Software Version with which the import IEF was created");
        rowIdx++;
        Row metaDescriptionRow = typeSheet.createRow(rowIdx);
        createCell(metaDescriptionRow, 0, "TEMPLATE_VERSION", boldBorderStyle);
        createCell(metaDescriptionRow, 1, meta.getTemplateVersion(), borderStyle);
        addComment(creationHelper, typeSheet, rowIdx, 1, metaDescriptionRow.getCell(1), "IIP",
                "Fixed: Version of the IEF template format. May be used for compatibility checks.");
        rowIdx++;
        Row metaVersionRow = typeSheet.createRow(rowIdx);
        createCell(metaVersionRow, 0, "IUCLID_VERSION", boldBorderStyle);
        createCell(metaVersionRow, 1, meta.getIuclidVersion(), borderStyle);
        addComment(creationHelper, typeSheet, rowIdx, 1, metaVersionRow.getCell(1), "IIP",
                "Mandatory: IUCLID version / definitions with which the IEF template was created");
       rowIdx++;
        Row metaProviderRow = typeSheet.createRow(rowIdx);
        createCell(metaProviderRow, 0, "DATE", boldBorderStyle);
        createCell(metaProviderRow, 1, "YYYY-MM-DD", borderStyle);
        rowIdx++;
        
        // The PARENT row, with a type cell and a UUID cell, is written only when
        // IuclidEntityType.hasDocuments returns false for the type identifier.
        if (!IuclidEntityType.hasDocuments(exportTypeData.getTypeDefinition().getIdentifier())) {
        Row metaParentRow = typeSheet.createRow(rowIdx);
        createCell(metaParentRow, 0, "PARENT", boldBorderStyle);
        createCell(metaParentRow, 1, "", borderStyle);
        createCell(metaParentRow, 2, "", borderStyle);
        addComment(creationHelper, typeSheet, rowIdx, 1, metaParentRow.getCell(1), "IIP",
                "Optional: Type of parent entity, for object identification for documents");
        addComment(creationHelper, typeSheet, rowIdx, 2, metaParentRow.getCell(2), "IIP",
                "Optional: UUID of parent entity, for object identification for documents");
        rowIdx++;
        }
        Row metaActionRow = typeSheet.createRow(rowIdx);
        createCell(metaActionRow, 0, "ACTION", boldBorderStyle);
        createCell(metaActionRow, 1, ImportActionTypes.CREATE_REPLACE.toString(), borderStyle);
        addComment(creationHelper, typeSheet, rowIdx, 1, metaActionRow.getCell(1), "IIP",
                "Optional: Type of action the IIP should use for job execution");
        rowIdx++;
        
        // These values mirror the ones written into column 1 above and only serve to size that
        // column; they have to change together with those rows.
        String[] metaValues = new String[]{
                Instant.now().toString(),
                meta.getVersion(), 
                meta.getTemplateVersion(), 
                meta.getIuclidVersion(),
                "YYYY-MM-DD",
                "",
                ImportActionTypes.CREATE_REPLACE.toString()};
        // Column 0 is fixed at 5000 units, which is about 19.5 characters, enough for the label
        // texts.
        typeSheet.setColumnWidth(0, 5000);
        // The widest metadata value sets the width; a null value counts as 0, and the array is
        // never empty, so getAsInt always has a value.
        typeSheet.setColumnWidth(1, calcColumnWidth(Arrays.stream(metaValues).mapToInt(value -> value != null ? value.length() : 0).max().getAsInt()));
        
        // The TYPE row holds the identifier, version and provider of the definition in columns 1
        // to 3.
        Row typeIdRow = typeSheet.createRow(rowIdx++);
        createCell(typeIdRow, 0, "TYPE", boldBorderStyle);
        createCell(typeIdRow, 1, exportTypeData.getTypeDefinition().getIdentifier(), borderStyle);
        createCell(typeIdRow, 2, exportTypeData.getTypeDefinition().getVersion(), borderStyle);
        createCell(typeIdRow, 3, exportTypeData.getTypeDefinition().getProvider(), borderStyle);

        
        
        // These two rows are created now but filled later, in the header loop, together with the
        // other per-column rows.
        Row numberRow = typeSheet.createRow(rowIdx++);
        createCell(numberRow, 0, "Field Number", boldBorderStyle);
        Row levelRow = typeSheet.createRow(rowIdx++);
        createCell(levelRow, 0, "Field Level", boldBorderStyle);

        // The number of level rows is the depth of the deepest defined header: "A.B.c" has two
        // dots and so depth 3. Headers without a definition or a type do not count.
        int maxLevel = 0;
        for (String header : exportTypeData.getHeader()) {
            JsonNode typeDef = DefinitionJsonUtil.getEntryDefinition(typeDefJson, header.split("\\."));
            if (typeDef != null && typeDef.get("type") != null) {
                String type = typeDef.get("type").asText();
                int level = StringUtils.countMatches(header, ".") + 1;
                if (level > maxLevel) {
                    maxLevel = level;
                }
            }
        }
        
        // Array copy of the ordered header set, so that the level loop can index headers by
        // position.
        String[] headers = exportTypeData.getHeader().toArray(new String[0]);
        // Row i shows the i-th path element of each header. A run of neighbouring cells with the
        // same element (case-insensitive) is merged into one region, and a run ends at a different
        // element or at a header that is too short.
        for (int i = 0; i < maxLevel; i++) {
            Row levelIdxRow = typeSheet.createRow(rowIdx++);
            createCell(levelIdxRow, 0, "Level " + (i + 1), boldBorderStyle);
            
            // Marks the open run: the column where it started and its element; -1 and null mean no
            // run is open.
            String lastLevelElem = null;
            int lastCellIdx = -1;
            
            for (int headerIdx = 0; headerIdx < exportTypeData.getHeader().size(); headerIdx++) {
                int cellIdx = headerIdx + 1;
                String header = headers[headerIdx];
                String[] headerElements = header.split("\\.");
                // Headers without a definition are skipped, so they neither end nor start a run.
                JsonNode typeDef = DefinitionJsonUtil.getEntryDefinition(typeDefJson, headerElements);
                if (typeDef == null) {
                    continue;
                }
                // The header has no element at this level, so an open run that spans two or more
                // cells is merged up to the previous column, and the run is closed.
                if (i >= headerElements.length) {
                    if (lastCellIdx >= 0 && (cellIdx - lastCellIdx > 1)) {
                        typeSheet.addMergedRegion(new CellRangeAddress(levelIdxRow.getRowNum(),
                                levelIdxRow.getRowNum(), lastCellIdx, cellIdx - 1));
                    }
                    lastCellIdx = -1;
                    lastLevelElem = null;
                } else {              
                    // The element at a header's own depth, its leaf, gets the highlight fill, or
                    // the reference fill when it is a block whose path is in blockRefTypes.
                    boolean lastRow = i == (headerElements.length - 1);
                    CellStyle cellStyle = borderStyle;
                    if (lastRow) {  
                        cellStyle = borderHighlightStyle;
                        if (IuclidItemType.Block.is(typeDef.get("type").asText()) && blockRefTypes.contains(header)) {
                            cellStyle = borderRefStyle;
                        }
                    }
                    String levelElem = headerElements[i];
                    createCell(levelIdxRow, cellIdx, levelElem, cellStyle);
                    // Example with headers A.a, A.b and B in columns 1 to 3: on the Level 1 row,
                    // "B" at column 3 ends the "A" run, so columns 1 and 2 are merged. On the
                    // Level 2 row, "b" follows "a" in the next column, so there is nothing to
                    // merge.
                    if (!levelElem.equalsIgnoreCase(lastLevelElem)) {
                        if (lastCellIdx >= 0 && (cellIdx - lastCellIdx > 1)) {
                            typeSheet.addMergedRegion(new CellRangeAddress(levelIdxRow.getRowNum(),
                                    levelIdxRow.getRowNum(), lastCellIdx, cellIdx - 1));
                        }
                        lastCellIdx = cellIdx;
                        lastLevelElem = levelElem;
                    }
                }
            }
            
            // Closes the run still open at the end of the row; the last header sits in column
            // size, so a run that starts before that column is merged through to it.
            if (lastCellIdx >= 0 && exportTypeData.getHeader().size() - lastCellIdx > 0) {
                typeSheet.addMergedRegion(new CellRangeAddress(levelIdxRow.getRowNum(),
                        levelIdxRow.getRowNum(), lastCellIdx, exportTypeData.getHeader().size()));
            }
        }
        // These rows follow the level rows, so their position depends on maxLevel.
        Row titleRow = typeSheet.createRow(rowIdx++);
        createCell(titleRow, 0, "Field Title", boldBorderStyle);
        Row typeRow = typeSheet.createRow(rowIdx++);
        createCell(typeRow, 0, "Field Type", boldBorderStyle);
        Row detailsRow = typeSheet.createRow(rowIdx++);
        createCell(detailsRow, 0, "Field Details", boldBorderStyle);
        Row pgRow = typeSheet.createRow(rowIdx++);
        createCell(pgRow, 0, "Phrasegroup", boldBorderStyle);
        Row headerRow = typeSheet.createRow(rowIdx++);
        createCell(headerRow, 0, "Field Path", boldBorderStyle);

        // header data
        int cellIdx = 1;
        // The field number counts only defined headers, so the identifier and IEF_ columns do not
        // use up numbers, and the number can differ from the column index.
        int valueIdx = 1;
        for (String header : exportTypeData.getHeader()) {
            String[] headerElements = header.split("\\.");
            JsonNode typeDef = DefinitionJsonUtil.getEntryDefinition(typeDefJson, headerElements);
            // unknown / internal entries only get their field path
            if (typeDef != null && typeDef.get("type") != null) {
                String type = typeDef.get("type").asText();

                // The empty text is overwritten at once with a numeric value, so the cell stores a
                // number rather than a string.
                Cell nrCell = createCell(numberRow, cellIdx, "", borderStyle);
                nrCell.setCellValue(valueIdx++);

                // levels
                int level = StringUtils.countMatches(header, ".");
                // The Field Level row shows the dot count, a zero-based depth: a top-level field
                // gets 0, while the Level rows above count from 1.
                Cell levelCell = createCell(levelRow, cellIdx, "", borderStyle);
                levelCell.setCellValue(level);

                String title = typeDef.get("title") != null ? typeDef.get("title").asText() : "";
                createCell(titleRow, cellIdx, title, borderStyle);

                Cell typeCell = createCell(typeRow, cellIdx, typeDef.get("type").asText(), borderStyle);
                // Extra details go into a cell comment on the Field Type cell, and only when
                // getCommentDetails returns text for that type.
                String commentDetails = getCommentDetails(header, typeDef);
                if (commentDetails != null) {
                    // rowIdx already points past the Field Path row at this point, so the comment
                    // box is anchored below the header block rather than beside the type cell.
                    addComment(creationHelper, typeSheet, rowIdx, cellIdx, typeCell, "IIP", commentDetails);
                }

                // Picklists link to their own phrase group; any other type with a unit phrase
                // group links to that group instead; everything else gets an empty bordered cell
                // so that the grid stays complete.
                if (IuclidItemType.Picklist.is(type)) {
                    createPhrasegroupHyperlinkCell(pgRow, cellIdx, typeDef.get("phrasegroup").asText());
                } else if (typeDef.get("unitPhrasegroup") != null) {
                    createPhrasegroupHyperlinkCell(pgRow, cellIdx, typeDef.get("unitPhrasegroup").asText());
                } else {
                    createCell(pgRow, cellIdx, "", borderStyle);
                }

                createCell(detailsRow, cellIdx, getDetails(header, typeDef), borderStyle);
            }
            createCell(headerRow, cellIdx, header, borderStyle);

            cellIdx++;
        }
        // The freeze pane keeps the label column and every row down to Field Path visible while
        // the data area scrolls.
        typeSheet.createFreezePane(1, headerRow.getRowNum() + 1);
    }
    
    /**
     * Get additional field details
     * @param header field path
     * @param typeDef field type definition
     * @return the details, or null if there are none
     */
    private String getDetails(String header, JsonNode typeDef) {
        // Numeric and Range entries need "numericType", Text and Attachment entries need
        // "mimeType", and document references need "referenceStrength"; a missing attribute fails
        // at asText.
        StringJoiner sj = new StringJoiner(", ");
        String type = typeDef.get("type").asText();
        
        // Only one branch applies to each type. For example, a Numeric entry with min 0 and max 10
        // gives "<numericType>, minimum 0, maximum 10".
        if (IuclidItemType.Quantity.is(type)) {
            sj.add(typeDef.get("unitPhrasegroup") != null ? "with unit" : "without unit");
        } else if (IuclidItemType.Numeric.is(type)) {
            sj.add(typeDef.get("numericType").asText());
            if (typeDef.get("min") != null) {
                sj.add("minimum " + typeDef.get("min").asText());
            }
            if (typeDef.get("max") != null) {
                sj.add("maximum " + typeDef.get("max").asText());
            }
        } else if (IuclidItemType.Range.is(type)) {
            // A missing halfBounded counts as false. For example, a half-bounded range with a unit
            // phrase group gives "Half <numericType> range with unit".
            boolean halfBounded = typeDef.get("halfBounded") != null && typeDef.get("halfBounded").asBoolean();
            sj.add((halfBounded ? "Half" : "Full") + " " + typeDef.get("numericType").asText() + " range" +
                    (typeDef.get("unitPhrasegroup") != null ? " with unit" : ""));
        } else if (IuclidItemType.Text.is(type)) {
            if (typeDef.get("required") != null && typeDef.get("required").asBoolean()) {
                sj.add("required");
            }
            if (typeDef.get("confidential") != null && typeDef.get("confidential").asBoolean()) {
                sj.add("confidential");
            }
            sj.add(typeDef.get("mimeType").asText() + (typeDef.get("maxLength") != null ? " with maximum length " + typeDef.get("maxLength").asText() : ""));
        } else if (IuclidItemType.Attachment.is(type)) {
            if (typeDef.get("multiple") != null && typeDef.get("multiple").asBoolean()) {
                sj.add("multiple");
            }
            if (typeDef.get("required") != null && typeDef.get("required").asBoolean()) {
                sj.add("required");
            }
            if (typeDef.get("confidential") != null && typeDef.get("confidential").asBoolean()) {
                sj.add("confidential");
            }
            sj.add(typeDef.get("mimeType").asText());
        } else if (IuclidItemType.Picklist.is(type)) {
            // A picklist is shown as open when any phrase of its group is open, and its phrase
            // group code must be present in the phrasegroups map.
            boolean isOpen = phrasegroups.get(typeDef.get("phrasegroup").asText()).stream()
                    // TODO: is open a single or multiple value
                    .anyMatch(pg -> pg.getPhrase().isOpen());
            sj.add(isOpen ? "open" : "closed");
            if (typeDef.get("multiple") != null && typeDef.get("multiple").asBoolean()) {
                sj.add("multiple");
            }
            if (typeDef.get("required") != null && typeDef.get("required").asBoolean()) {
                sj.add("required");
            }
            if (typeDef.get("hierarchical") != null && typeDef.get("hierarchical").asBoolean()) {
                sj.add("hierarchical");
            }
            boolean remarks = typeDef.get("remarks") != null && typeDef.get("remarks").asBoolean();
            if (remarks) {
                sj.add((remarks ? "with remarks" : "") + (typeDef.get("remarksMaxLength") != null ? " with maximum length " + typeDef.get("remarksMaxLength").asText() : ""));
            }
        } else if (IuclidItemType.DocumentReference.is(type)) {
            if (typeDef.get("multiple") != null && typeDef.get("multiple").asBoolean()) {
                sj.add("multiple");
            }
            if (typeDef.get("required") != null && typeDef.get("required").asBoolean()) {
                sj.add("required");
            }
            sj.add(typeDef.get("referenceStrength").asText() + " references");
        } else if (IuclidItemType.BlockReference.is(type)) {
            if (typeDef.get("referenceTypes") != null) {
                sj.add("Reference Types: " + getNodeText(typeDef.get("referenceTypes")));
            }
        } else if (IuclidItemType.Block.is(type)) {
            boolean multiple = typeDef.get("multiple") != null && typeDef.get("multiple").asBoolean();
            boolean tabular = typeDef.get("tabular") != null && typeDef.get("tabular").asBoolean();
            sj.add((multiple ? "multiple" : "") + " block " + (tabular ? " with tabular view" : "with list view"));
        }
        
        // Types with no branch, and branches that added nothing, such as a BlockReference without
        // referenceTypes, give null rather than an empty string.
        return sj.length() == 0 ? null : sj.toString();
    }

    /**
     * Create a comment on an import file type header cell with certain additional field details
     * Should correspond with #getDetails in an ideal world
     * @param header
     * @param typeDef
     * @return the comment text, or null if there is none
     */
    private String getCommentDetails(String header, JsonNode typeDef) {
        // Returns text only for Range, Text with templates and DocumentReference with reference
        // types; every other case gives null, and the caller then adds no comment.
        String type = typeDef.get("type").asText();
        // A Range always produces a comment: a half-bounded range lists only boundQualifiers, and
        // a full range lists the lower and upper qualifiers on two lines. The attributes it reads
        // must therefore be present.
        if (IuclidItemType.Range.is(type)) {
            if (typeDef.get("halfBounded") != null && typeDef.get("halfBounded").asBoolean()) {
                return "Bound Qualifiers: " + getNodeText(typeDef.get("boundQualifiers")); 
            }
            return "Lower Bound Qualifiers: " + getNodeText(typeDef.get("lowerBoundQualifiers")) + "\n" + 
                    "Upper Bound Qualifiers: " + getNodeText(typeDef.get("upperBoundQualifiers"));
                    
        }  else if (IuclidItemType.Text.is(type)) {
            if (typeDef.get("textTemplates") != null) {
                return "Templates: " + getNodeText(typeDef.get("textTemplates"));
            }
        } else if (IuclidItemType.DocumentReference.is(type)) {
            if (typeDef.get("referenceTypes") != null) {
                return "Reference Types: " + getNodeText(typeDef.get("referenceTypes"));
            }
        }
        return null;
    }

    /**
     * Create a PhraseGroup cell and a hyperlink to this phrasegroup
     * @param pgRow
     * @param cellIdx
     * @param pgCode
     * @return the created cell
     */
    private Cell createPhrasegroupHyperlinkCell(Row pgRow, int cellIdx, String pgCode) {
        // Only works after createPhrasegroupSheet has recorded the code's address in the same
        // write call. A code in the third phrase column, for example, links to 'Phrasegroups'!C1.
        Cell pgCell = createCell(pgRow, cellIdx, pgCode, hyperlinkStyle);
        Hyperlink link = creationHelper.createHyperlink(HyperlinkType.DOCUMENT);
        link.setLabel(pgCode);
        // The sheet name is quoted, which is how a sheet-qualified cell reference is written for a
        // document hyperlink.
        link.setAddress("'Phrasegroups'!" + phrasegroupsAddresses.get(pgCode));
        pgCell.setHyperlink(link);
        return pgCell;
    }

    /**
     * Caps the width at 255 characters: 30 characters give 7680 units, and 300 characters are
     * capped to 255 * 256 = 65280.
     */
    private int calcColumnWidth(int characters) {
        return (characters > MAX_CELL_CHARS ? MAX_CELL_CHARS : characters) * FONT_UNIT;
    }

    /**
     * Walks the "contents" array of a definition node recursively and returns the field paths in
     * definition order, while recording every entry in entriesByPath under its path.
     */
    private List<String> getDefinitionEntries(Set<String> blockRefTypes, Map<String, DefinitionEntry> entriesByPath,
            String path, JsonNode typeDefinition) {
        List<String> entryPaths = new ArrayList<>();
        // A node without contents adds no paths and is logged; a contents value that is not an
        // array adds no paths and is not logged.
        JsonNode typeContents = typeDefinition.get("contents");
        if (typeContents == null) {
            logger.info("Type contents empty: " + path);
            return entryPaths;
        }
        if (typeContents.isArray()) {
            Iterator<JsonNode> contentIterator = typeContents.iterator();
            while (contentIterator.hasNext()) {
                JsonNode contentNode = contentIterator.next();
                DefinitionEntry defEntry = new DefinitionEntry(path, contentNode);
                entriesByPath.put(defEntry.getPath(), defEntry);
                // Blocks are always descended into, but a block gets its own column only when its
                // path is in blockRefTypes.
                if (IuclidItemType.Block.is(defEntry.getType())) {
                    if (blockRefTypes.contains(defEntry.getPath())) {
                        entryPaths.add(defEntry.getPath());
                    }
                    entryPaths.addAll(getDefinitionEntries(blockRefTypes, entriesByPath, defEntry.getPath(), contentNode));
                } else if (IuclidItemType.DataProtection.is(defEntry.getType())) {
                    // Data protection entries never get a column of their own; only their children
                    // are collected.
                    entryPaths.addAll(getDefinitionEntries(blockRefTypes, entriesByPath, defEntry.getPath(), contentNode));
                } else {
                    // A leaf is left out only when its custom export flag is explicitly false; a
                    // missing custom part or a null flag still counts as exportable.
                    boolean unexportableDefinition = defEntry.hasCustom() && defEntry.getCustom().getExport() != null
                            && !defEntry.getCustom().getExport();
                    if (unexportableDefinition) {
                        continue;
                    }                    
                    entryPaths.add(defEntry.getPath());
                }
            }
        }
        return entryPaths;
    }
    
    /**
     * All six styles share thin borders on all four sides; they differ only in fill colour and
     * font: plain, turquoise highlight, cornflower reference, grey italic warning, bold, and blue
     * underlined hyperlink.
     */
    private void setStyles(Workbook wb) {
        borderStyle = wb.createCellStyle();
        borderStyle.setBorderTop(BorderStyle.THIN);
        borderStyle.setBorderRight(BorderStyle.THIN);
        borderStyle.setBorderBottom(BorderStyle.THIN);
        borderStyle.setBorderLeft(BorderStyle.THIN);

        borderHighlightStyle = wb.createCellStyle();
        borderHighlightStyle.setBorderTop(BorderStyle.THIN);
        borderHighlightStyle.setBorderRight(BorderStyle.THIN);
        borderHighlightStyle.setBorderBottom(BorderStyle.THIN);
        borderHighlightStyle.setBorderLeft(BorderStyle.THIN);
        borderHighlightStyle.setFillForegroundColor(IndexedColors.LIGHT_TURQUOISE.getIndex());
        borderHighlightStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        
        borderRefStyle = wb.createCellStyle();
        borderRefStyle.setBorderTop(BorderStyle.THIN);
        borderRefStyle.setBorderRight(BorderStyle.THIN);
        borderRefStyle.setBorderBottom(BorderStyle.THIN);
        borderRefStyle.setBorderLeft(BorderStyle.THIN);
        borderRefStyle.setFillForegroundColor(IndexedColors.LIGHT_CORNFLOWER_BLUE.getIndex());
        borderRefStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        
        // Used by createPhrasegroupSheet for obsolete phrases.
        borderWarningStyle = wb.createCellStyle();
        Font warningFont = wb.createFont();
        warningFont.setItalic(true);
        borderWarningStyle.setFont(warningFont);
        borderWarningStyle.setBorderTop(BorderStyle.THIN);
        borderWarningStyle.setBorderRight(BorderStyle.THIN);
        borderWarningStyle.setBorderBottom(BorderStyle.THIN);
        borderWarningStyle.setBorderLeft(BorderStyle.THIN);
        borderWarningStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        borderWarningStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        boldBorderStyle = wb.createCellStyle();
        Font boldFont = wb.createFont();
        boldFont.setBold(true);
        boldBorderStyle.setFont(boldFont);
        boldBorderStyle.setBorderTop(BorderStyle.THIN);
        boldBorderStyle.setBorderRight(BorderStyle.THIN);
        boldBorderStyle.setBorderBottom(BorderStyle.THIN);
        boldBorderStyle.setBorderLeft(BorderStyle.THIN);

        hyperlinkStyle = wb.createCellStyle();
        Font hyperlinkFont = wb.createFont();
        hyperlinkFont.setUnderline(Font.U_SINGLE);
        hyperlinkFont.setColor(IndexedColors.BLUE.index);
        hyperlinkStyle.setFont(hyperlinkFont);
        hyperlinkStyle.setBorderTop(BorderStyle.THIN);
        hyperlinkStyle.setBorderRight(BorderStyle.THIN);
        hyperlinkStyle.setBorderBottom(BorderStyle.THIN);
        hyperlinkStyle.setBorderLeft(BorderStyle.THIN);
    }   
    
    /**
     * Writes a string value into a newly created cell; any cell already at that column is replaced
     * by the new one.
     */
    private Cell createCell(Row row, int columnIndex, String value) {
        Cell cell = row.createCell(columnIndex);
        cell.setCellValue(value);
        return cell;
    }
    
    /**
     * Styled variant, used for almost every cell the exporter writes.
     */
    private Cell createCell(Row row, int columnIndex, String value, CellStyle style) {
        Cell cell = createCell(row, columnIndex, value);
        cell.setCellStyle(style);
        return cell;
    }
    
    /**
     * Joins array elements with ", ", so ["a","b"] gives "a, b"; any other node is rendered with
     * asText. A null node is not accepted.
     */
    public String getNodeText(JsonNode node) {
        if (node instanceof ArrayNode) {
            StringJoiner sj = new StringJoiner(", ");
            Iterator<JsonNode> nodeIter = ((ArrayNode)node).elements();
            while (nodeIter.hasNext()) {
                sj.add(nodeIter.next().asText());
            }            
            return sj.toString();
        }
        // A null node fails here, so callers pass only attributes they have checked or that the
        // definition always has.
        return node.asText();
    }
        
    /**
     * Creates an cell comment
     *
     * @param factory the helper for the given workbook instance
     * @param sheet the sheet to which the comment is added
     * @param rowIdx
     * @param colIdx
     * @param cell the cell to which the comment is added
     * @param author the author of the comment
     * @param commentText the actual comment text
     */
    public void addComment(CreationHelper factory, Sheet sheet, int rowIdx, int colIdx,
            org.apache.poi.ss.usermodel.Cell cell, String author, String commentText) {
        // The note box spans from one to three columns right of the cell and from rowIdx+1 to
        // rowIdx+5, so its placement follows the rowIdx the caller passes, not necessarily the
        // cell's own row.
        ClientAnchor anchor = factory.createClientAnchor();
        anchor.setCol1(cell.getColumnIndex() + 1);
        anchor.setCol2(cell.getColumnIndex() + 3);
        anchor.setRow1(rowIdx + 1);
        anchor.setRow2(rowIdx + 5);
        
        // The box is created on the sheet's drawing and then attached to the cell, which makes it
        // that cell's comment with the given author.
        Comment comment = sheet.createDrawingPatriarch().createCellComment(anchor);
        comment.setString(factory.createRichTextString(commentText));
        comment.setAuthor(author);
        cell.setCellComment(comment);
    }
}
