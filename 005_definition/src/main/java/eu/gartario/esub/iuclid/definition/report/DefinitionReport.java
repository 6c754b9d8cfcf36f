/*
 * Builds Excel workbooks in memory that describe a set of document definitions, taken either from
 * a client or from an IuclidDefinition. Construction loads the definitions, and init then drops
 * ignored providers and flattens each definition's nested contents into entriesByType, one list
 * per entry type. When asked, it also collects phrase group codes, whose phrases the client
 * constructor then fetches. Each report method opens a new workbook and stores its cell styles in
 * fields that the sheet builders share. It adds an About sheet only when about info exists, builds
 * its own sheets and returns the serialized bytes.
 */
package eu.gartario.esub.iuclid.definition.report;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import eu.gartario.esub.iuclid.DocumentDefinition;
import eu.gartario.esub.iuclid.client.IuclidClient;
import eu.gartario.esub.iuclid.client.dto.AboutInfo;
import eu.gartario.esub.iuclid.client.entities.TocDocument;
import eu.gartario.esub.iuclid.client.entities.TocNode;
import eu.gartario.esub.iuclid.client.entities.phrases.PhraseGroupElem;
import eu.gartario.esub.iuclid.definition.DefinitionEntry;
import eu.gartario.esub.iuclid.definition.IuclidDefinition;
import eu.gartario.esub.iuclid.definition.IuclidTypeIdentifier;
import eu.gartario.esub.iuclid.definition.util.DefinitionJsonUtil;
import eu.gartario.esub.iuclid.exceptions.IuclidClientException;
import eu.gartario.esub.iuclid.util.ExcelHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class DefinitionReport {

    private static final Logger logger = Logger.getLogger(DefinitionReport.class.getName());

    /**
     * Providers named here are removed by init from both distinctProviders and docDefinitions; the
     * array is empty, so no provider is dropped.
     */
    private final String[] PROVIDERS_IGNORE = new String[] {
    };
    /**
     * Field names stripped from every content node before hashing, so definitions that differ only
     * in these fields get the same hashcode.
     */
    private final String[] IDENTITY_FIELDS_IGNORE = new String[] {
        "tags"
    };
    /**
     * Identifiers whose JSON tree getDefinitionHashcode writes to a file; while empty, no file is
     * written.
     */
    private final String[] DEBUG_DEFINITION_OUTPUT = new String[] {
    };

    /**
     * Shared by all sheets; clearColumnCounter is called before each new sheet is filled.
     */
    private ExcelHelper helper = new ExcelHelper();

    /**
     * Set at the start of each report method from that report's workbook, because POI styles and
     * creation helpers belong to a single workbook.
     */
    private CreationHelper creationHelper;
    private CellStyle borderStyle;
    private CellStyle boldBorderStyle;
    private CellStyle hyperlinkStyle;

    /**
     * Converts definitions into Jackson trees for hashing and for the phrase group code scan.
     */
    private ObjectMapper om = new ObjectMapper();

    /**
     * Null when the definition constructor is used without about info; the report methods then
     * skip the About sheet.
     */
    private AboutInfo about;
    private List<DocumentDefinition> docDefinitions;
    /**
     * Provider names in first-seen order without duplicates, filled by init and joined into the
     * About sheet.
     */
    private List<String> distinctProviders;

    /**
     * Keyed by each entry's "type" value, with entries in extraction order;
     * reportDefinitionsAsXlsx makes one sheet per key, in HashMap iteration order.
     */
    private Map<String, List<DefinitionEntry>> entriesByType = new HashMap<>();
    /**
     * Phrase group code to its phrases; with the client constructor, init first inserts the codes
     * with null values and the constructor replaces them.
     */
    private Map<String, Set<PhraseGroupElem>> phrasegroupsById = new HashMap<>();
    /**
     * Tree id to root node; stays empty for the client constructor unless initTrees is true.
     */
    private Map<String, TocNode> treesById = new HashMap<>();

    /**
     * Loads definitions and about info only, with no phrases and no trees.
     */
    public DefinitionReport(IuclidClient client) throws IuclidClientException {
        this(client, false, false);
    }

    /**
     * init has to run before the phrase loop, because the loop only visits the codes that init put
     * into phrasegroupsById.
     */
    public DefinitionReport(IuclidClient client, boolean initPhrasegroups, boolean initTrees) throws IuclidClientException {
        this.about = client.getAbout();
        this.docDefinitions = client.getItemDocuments();

        init(initPhrasegroups);

        if ( initPhrasegroups) {
            // Each put replaces the value of a key that already exists, so the key set being
            // iterated is never structurally changed.
            for ( String phraseGroupCode : this.phrasegroupsById.keySet()) {
                logger.info("getPhrases: " + phraseGroupCode);
                this.phrasegroupsById.put(phraseGroupCode, client.getPhrases(phraseGroupCode));
            }
        }

        if ( initTrees ) {
            this.treesById = client.getTrees();
        }
    }

    /**
     * Without about info none of the reports gets an About sheet.
     */
    public DefinitionReport(IuclidDefinition def) throws IuclidClientException {
        this(def, null);
    }

    /**
     * Phrase groups and trees arrive ready from the definition, so init runs with false and
     * gathers no codes.
     */
    public DefinitionReport(IuclidDefinition def, AboutInfo about) throws IuclidClientException {
        this.about = about;
        this.docDefinitions = def.getOriginDocumentDefinitions().values().stream().collect(Collectors.toList());
        this.phrasegroupsById = def.getPhrasegroups();
        this.treesById = def.getTrees();

        init(false);
    }

    /**
     * Not idempotent: every call runs extractContents again and appends each entry to
     * entriesByType a second time.
     */
    public void init(boolean initPhrasegroups) throws IuclidClientException {
        this.distinctProviders = this.docDefinitions.stream().map(dd -> dd.getProvider()).distinct().collect(Collectors.toList());
        // filter out ignored providers
        this.distinctProviders = this.distinctProviders.stream().filter(p -> (!ArrayUtils.contains(PROVIDERS_IGNORE, (Object)p))).collect(Collectors.toList());
        // Definitions are filtered as well as providers, so an ignored provider adds no rows and
        // no entries.
        this.docDefinitions = this.docDefinitions.stream().filter(dd -> (!ArrayUtils.contains(PROVIDERS_IGNORE, (Object)dd.getProvider()))).collect(Collectors.toList());

        for ( DocumentDefinition docDef : this.docDefinitions ) {
            extractContents(docDef, docDef.getContents());

            if ( initPhrasegroups ) {
                // The definition is scanned as JSON; each code becomes a key with a null
                // placeholder, and codes shared by several definitions collapse to one key.
                ObjectNode docDefJson = om.valueToTree(docDef);
                Set<String> phrasegroupCodes = DefinitionJsonUtil.getPhrasegroupCodes(docDefJson);
                for ( String phrasegroupCode : phrasegroupCodes ) {
                    phrasegroupsById.put(phrasegroupCode, null);
                }
            }
        }
    }

    /**
     * Sheet order is About (if present), Definitions, then one sheet per entry type, named after
     * the type.
     */
    public byte[] reportDefinitionsAsXlsx() throws IOException {
        try (Workbook wb = new XSSFWorkbook()) {
            this.creationHelper = wb.getCreationHelper();

            this.borderStyle = helper.getBorderStyle(wb);
            this.boldBorderStyle = helper.getBoldBorderStyle(wb);
            this.hyperlinkStyle = helper.getHyperlinkStyle(wb);

            if ( about != null ) {
                createAboutSheet(wb);
            }

            logger.info("Create Identity sheet");
            createIdentitySheet(wb);

            for ( String type : entriesByType.keySet()) {
                logger.info("Create Type sheet: " + type);
                Sheet typeSheet = wb.createSheet(type);
                // Each type sheet resets the helper's column counter before its cells are written.
                helper.clearColumnCounter();

                // headerColumns maps each column name to its index; fillEntry uses it to put
                // attribute values in the right column.
                Map<String, Integer> headerColumns = fillHeader(typeSheet, getDistinctTypeAttributes(type));

                // Starts at 1 for the row under the header and ends at entries + 1; with 3 entries
                // it ends at 4, rows 1 to 3 get borders and the filter spans rows 0 to 3.
                int lineIndex = 1;
                for ( DefinitionEntry entry : entriesByType.get(type)) {
                    fillEntry(typeSheet, headerColumns, entry);

                    ++lineIndex;
                }

                // Borders are added afterwards because fillEntry creates cells without a style.
                // getCell(n) finds a cell for every column, since fillEntry writes one per header
                // column, with an empty string when an attribute is missing.
                for ( int i=1; i<lineIndex; ++i ) {
                    // apply border style to all cells
                    Row row = typeSheet.getRow(i);
                    for ( int n=0; n<headerColumns.size(); ++n ) {
                        row.getCell(n).setCellStyle(this.borderStyle);
                    }
                }

                // fit auto column width
                helper.setColumnWidths(typeSheet);

                // set auto filter
                typeSheet.setAutoFilter(new CellRangeAddress(0, lineIndex - 1, 0, headerColumns.size() - 1));
            }

            // The bytes are taken before the outer try-with-resources closes the workbook.
            try (ByteArrayOutputStream out = new ByteArrayOutputStream() ) {
                wb.write(out);
                return out.toByteArray();
            }
        }
    }

    /**
     * Needs phrasegroupsById to hold a phrase set for every code, which the definition constructor
     * or initPhrasegroups provides.
     */
    public byte[] reportPhrasegroupsAsXlsx() throws IOException {
        try (Workbook wb = new XSSFWorkbook()) {
            this.creationHelper = wb.getCreationHelper();

            this.borderStyle = helper.getBorderStyle(wb);
            this.boldBorderStyle = helper.getBoldBorderStyle(wb);
            this.hyperlinkStyle = helper.getHyperlinkStyle(wb);

            if ( about != null ) {
                createAboutSheet(wb);
            }
            createPhrasegroupsSheet(wb);

            try (ByteArrayOutputStream out = new ByteArrayOutputStream() ) {
                wb.write(out);
                return out.toByteArray();
            }
        }
    }

    /**
     * Produces the About sheet and the composition summary with one detail sheet per composition
     * type.
     */
    public byte[] reportCompositionsAsXlsx() throws IOException {
        try (Workbook wb = new XSSFWorkbook()) {
            this.creationHelper = wb.getCreationHelper();

            this.borderStyle = helper.getBorderStyle(wb);
            this.boldBorderStyle = helper.getBoldBorderStyle(wb);
            this.hyperlinkStyle = helper.getHyperlinkStyle(wb);

            if ( about != null ) {
                createAboutSheet(wb);
            }
            createCompositionsSheet(wb);

            try (ByteArrayOutputStream out = new ByteArrayOutputStream() ) {
                wb.write(out);
                return out.toByteArray();
            }
        }
    }

    /**
     * Uses treesById, which is empty unless trees were loaded; with no trees only the Overview
     * sheet and its header are written.
     */
    public byte[] reportToc2DocAsXlsx() throws IOException {
        try (Workbook wb = new XSSFWorkbook()) {
            this.creationHelper = wb.getCreationHelper();

            this.borderStyle = helper.getBorderStyle(wb);
            this.boldBorderStyle = helper.getBoldBorderStyle(wb);
            this.hyperlinkStyle = helper.getHyperlinkStyle(wb);

            if ( about != null ) {
                createAboutSheet(wb);
            }
            createToc2DocSheet(wb);

            try (ByteArrayOutputStream out = new ByteArrayOutputStream() ) {
                wb.write(out);
                return out.toByteArray();
            }
        }
    }

    /**
     * One row per definition with twelve columns: identity fields, whether contents exist, a
     * content hash and the counts from DefinitionMetrics.
     */
    private void createIdentitySheet(Workbook wb) {
        Sheet defSheet = wb.createSheet("Definitions");

        Row row = defSheet.createRow(0);
        helper.clearColumnCounter();

        int i = 0;
        helper.createCell(row, i++, "Classtype", boldBorderStyle);
        helper.createCell(row, i++, "Type", boldBorderStyle);
        helper.createCell(row, i++, "Subtype", boldBorderStyle);
        helper.createCell(row, i++, "Version", boldBorderStyle);
        helper.createCell(row, i++, "Provider", boldBorderStyle);
        helper.createCell(row, i++, "Contents", boldBorderStyle);
        helper.createCell(row, i++, "Hashcode", boldBorderStyle);
        helper.createCell(row, i++, "Content Levels", boldBorderStyle);
        helper.createCell(row, i++, "Content Entries", boldBorderStyle);
        helper.createCell(row, i++, "Content Blocks", boldBorderStyle);
        helper.createCell(row, i++, "Content Blocks Multiple", boldBorderStyle);
        helper.createCell(row, i++, "Content Blocks Tabular", boldBorderStyle);

        int r=1;
        Row defRow;
        for ( DocumentDefinition docDef : this.docDefinitions ) {
            // Equal hashcodes mark definitions whose contents match after normalization, which
            // lets the sheet flag shared definitions.
            int hashcode = getDefinitionHashcode(docDef);
            // Identifier split into type and subtype columns.
            String[] typeDetails = getTypeDetails(docDef.getIdentifier());
            DefinitionMetrics metrics = DefinitionMetrics.evaluate(docDef);

            defRow = defSheet.createRow(r++);

            i=0;
            helper.createCell(defRow, i++, docDef.getClasstype(), borderStyle);
            helper.createCell(defRow, i++, typeDetails[0], borderStyle);
            helper.createCell(defRow, i++, typeDetails[1], borderStyle);
            helper.createCell(defRow, i++, docDef.getVersion(), borderStyle);
            helper.createCell(defRow, i++, docDef.getProvider(), borderStyle);
            // Written as the text "true" or "false".
            helper.createCell(defRow, i++, String.valueOf(docDef.getContents() != null), borderStyle);
            helper.createCell(defRow, i++, hashcode, borderStyle);
            helper.createCell(defRow, i++, metrics.getLevels(), borderStyle);
            helper.createCell(defRow, i++, metrics.getEntries(), borderStyle);
            helper.createCell(defRow, i++, metrics.getBlocks(), borderStyle);
            helper.createCell(defRow, i++, metrics.getBlocksMultiple(), borderStyle);
            helper.createCell(defRow, i++, metrics.getBlocksTabular(), borderStyle);
        }

        // After the loops r is one past the last data row and i equals 12, so the filter covers
        // the header row, every definition row and all twelve columns.
        helper.setColumnWidths(defSheet);

        // set auto filter
        defSheet.setAutoFilter(new CellRangeAddress(0, r-1, 0, i-1));
    }

    /**
     * Splits on literal dots and keeps the first two parts: "A.B.C" gives ["A", "B"], and "A"
     * gives ["A", ""].
     */
    private String[] getTypeDetails(String identifier) {
        String[] typeDetails = identifier.split("\\.");
        return new String[] {
            typeDetails[0],
            (typeDetails.length > 1) ? typeDetails[1] : ""
        };
    }

    /**
     * Hashes the definition's JSON tree instead of the object. Jackson node hashCodes come from
     * their contents, so definitions that are equal after cleanup hash alike, though a collision
     * can also make different ones match.
     */
    private int getDefinitionHashcode(DocumentDefinition docDef) {
        JsonNode docDefJson = om.valueToTree(docDef);
        // This debug dump runs only for identifiers listed in DEBUG_DEFINITION_OUTPUT, and a
        // failed write is printed but not rethrown.
        if ( DEBUG_DEFINITION_OUTPUT.length > 0 && Arrays.asList(DEBUG_DEFINITION_OUTPUT).contains(docDef.getIdentifier()) ) {
            try {
                om.writeValue(new File("C:\\tmp\\iip.json\\"+docDef.getIdentifier()+".json"), docDefJson);
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }

        // The cast assumes contents serialize as a JSON array; without contents the tree is hashed
        // unchanged.
        if ( (docDef.getContents() != null) ) {
            cleanupFieldsForHashcode((ArrayNode)docDefJson.get("contents"));
        }

        return docDefJson.hashCode();
    }

    /**
     * Normalizes the tree in place, recursively: it strips ignored fields and sorts arrays made
     * only of strings, so that tags or a different order of string values do not change the hash.
     * For example ["b","a"] becomes ["a","b"], while mixed arrays keep their order.
     */
    private void cleanupFieldsForHashcode(ArrayNode contents) {
        Iterator<JsonNode> iter = contents.iterator();
        while ( iter.hasNext() ) {
            JsonNode content = iter.next();
            ((ObjectNode)content).remove(Arrays.asList(IDENTITY_FIELDS_IGNORE));
            // Only array contents change inside this loop, never the object's set of fields, so
            // the field name iterator stays valid.
            Iterator<String> fieldNameIter = content.fieldNames();
            while ( fieldNameIter.hasNext() ) {
                String fieldName = fieldNameIter.next();
                // Nested contents are arrays of objects, not strings, and are handled by the
                // recursion at the end of the loop.
                if ( "contents".equalsIgnoreCase(fieldName) ) {
                    // do not process contents nodes here, they are processed below
                    continue;
                }

                if ( content.get(fieldName).isArray() ) {
                    ArrayNode childNode = (ArrayNode) content.get(fieldName);
                    Iterator<JsonNode> childFieldNodeIter = childNode.iterator();
                    // An empty array counts as all text and stays empty; one non-text element
                    // leaves the whole array unsorted.
                    boolean allTextNodes = true;
                    while ( childFieldNodeIter.hasNext() ) {
                        JsonNode childFieldNode = childFieldNodeIter.next();
                        if ( !childFieldNode.isTextual() ) {
                            allTextNodes = false;
                            break;
                        }
                    }
                    if ( allTextNodes ) {
                        childFieldNodeIter = childNode.iterator();
                        List<String> textContents = new ArrayList<>();
                        while ( childFieldNodeIter.hasNext() ) {
                            JsonNode childFieldNode = childFieldNodeIter.next();
                            textContents.add(childFieldNode.textValue());
                        }
                        // Natural String order, which is case-sensitive, so "B" sorts before "a".
                        textContents = textContents.stream().sorted().collect(Collectors.toList());
                        // The same ArrayNode is emptied and refilled, so the parent object keeps
                        // its reference and no field is reassigned.
                        childNode.removeAll();
                        for ( String textContent : textContents ) {
                            childNode.add(textContent);
                        }
                    }
                }
            }

            // Recurses into child contents only when they are present and form an array.
            JsonNode childContents = content.get("contents");
            if ( childContents != null && childContents.isArray() ) {
                cleanupFieldsForHashcode((ArrayNode)childContents);
            }
        }
    }

    /**
     * One row per phrase across all groups, grouped by code in HashMap iteration order; each row
     * repeats its group code in the first column.
     */
    private void createPhrasegroupsSheet(Workbook wb) {
        logger.info("Create Phrasegroups sheet");
        Sheet phrasegroupsSheet = wb.createSheet("Phrasegroups");

        Row row = phrasegroupsSheet.createRow(0);
        helper.clearColumnCounter();

        int i = 0;
        helper.createCell(row, i++, "PhraseGroupCode", boldBorderStyle);
        helper.createCell(row, i++, "ParentCode", boldBorderStyle);
        helper.createCell(row, i++, "Code", boldBorderStyle);
        helper.createCell(row, i++, "Open", boldBorderStyle);
        helper.createCell(row, i++, "Parameterized", boldBorderStyle);
        helper.createCell(row, i++, "Obsolete", boldBorderStyle);
        helper.createCell(row, i++, "Selectable", boldBorderStyle);
        helper.createCell(row, i++, "Normalized", boldBorderStyle);
        helper.createCell(row, i++, "Text", boldBorderStyle);
        helper.createCell(row, i++, "Description", boldBorderStyle);

        int r=1;
        Row pgRow;
        Set<PhraseGroupElem> pgElems;
        for ( String phrasegroupId : phrasegroupsById.keySet()) {
            pgElems = phrasegroupsById.get(phrasegroupId);

            // Requires a non-null phrase set for each code, meaning phrases have been loaded for
            // every key.
            for ( PhraseGroupElem pg : pgElems ) {
                pgRow = phrasegroupsSheet.createRow(r++);

                i=0;
                helper.createCell(pgRow, i++, phrasegroupId, borderStyle);
                helper.createCell(pgRow, i++, pg.getParentCode(), borderStyle);
                helper.createCell(pgRow, i++, pg.getPhrase().getCode(), borderStyle);
                helper.createCell(pgRow, i++, String.valueOf(pg.getPhrase().isOpen()), borderStyle);
                helper.createCell(pgRow, i++, String.valueOf(pg.getPhrase().isParameterized()), borderStyle);
                helper.createCell(pgRow, i++, String.valueOf(pg.isObsolete()), borderStyle);
                helper.createCell(pgRow, i++, String.valueOf(pg.isSelectable()), borderStyle);
                helper.createCell(pgRow, i++, String.valueOf(pg.getPhrase().isNormalized()), borderStyle);
                helper.createCell(pgRow, i++, pg.getPhrase().getText(), borderStyle);
                helper.createCell(pgRow, i++, pg.getPhrase().getDescription(), borderStyle);
            }
        }

        // After the loops i is 10, so the filter spans all ten columns from the header down to the
        // last phrase row.
        helper.setColumnWidths(phrasegroupsSheet);

        // set auto filter
        phrasegroupsSheet.setAutoFilter(new CellRangeAddress(0, r-1, 0, i-1));
    }

    /**
     * Writes five label/value rows; the provider row joins the filtered distinct providers with ",
     * ".
     */
    private void createAboutSheet(Workbook wb) {
        logger.info("Create About sheet");

        String[] aboutValues = new String[] {
            about.getType(),
            about.getName(),
            about.getDescription(),
            about.getVersion(),
            StringUtils.join(distinctProviders, ", ")
        };

        Sheet aboutSheet = wb.createSheet("About");

        Row typeRow = aboutSheet.createRow(0);
        helper.createCell(typeRow, 0, "Type", boldBorderStyle);
        helper.createCell(typeRow, 1, aboutValues[0], borderStyle);
        Row nameRow = aboutSheet.createRow(1);
        helper.createCell(nameRow, 0, "Name", boldBorderStyle);
        helper.createCell(nameRow, 1, aboutValues[1], borderStyle);
        Row descriptionRow = aboutSheet.createRow(2);
        helper.createCell(descriptionRow, 0, "Description", boldBorderStyle);
        helper.createCell(descriptionRow, 1, aboutValues[2], borderStyle);
        Row versionRow = aboutSheet.createRow(3);
        helper.createCell(versionRow, 0, "Version", boldBorderStyle);
        helper.createCell(versionRow, 1, aboutValues[3], borderStyle);
        Row providerRow = aboutSheet.createRow(4);
        helper.createCell(providerRow, 0, "Provider", boldBorderStyle);
        helper.createCell(providerRow, 1, aboutValues[4], borderStyle);

        aboutSheet.setColumnWidth(0, 5000);
        // POI column widths are in 1/256 of a character, so the longest value sets the width: 40
        // characters give 10240. Null values count as length 0.
        aboutSheet.setColumnWidth(1, Arrays.stream(aboutValues).mapToInt(str -> str != null ? str.length() : 0).max().getAsInt() * 256);
    }

    /**
     * Builds one sheet per tree, sorted by id, listing sections and their documents. It then adds
     * an Overview sheet with links both ways, moves Overview to the front and makes it the active
     * sheet.
     */
    private void createToc2DocSheet(Workbook wb) {
        logger.info("Create Toc2Doc sheet");

        // The back-link address on each tree sheet depends on this sorted order matching the
        // Overview rows.
        List<String> sortedTreeIds = this.treesById.keySet().stream().sorted().collect(Collectors.toList());

        Sheet treeSheet;
        Row row;
        Cell linkCell;
        Hyperlink link;
        int r;
        TocNode tree;
        for ( String treeId : sortedTreeIds ) {
            // The sheet name comes from getTreeSheetName, which the Overview links also use, so
            // both resolve to the same sheet.
            treeSheet = wb.createSheet(getTreeSheetName(treeId));
            helper.clearColumnCounter();

            row = treeSheet.createRow(0);
            // Row 0 holds the link back to this tree's Overview row; the table header goes in row
            // 1.
            linkCell = helper.createCell(row, 0, "Link to Overview", hyperlinkStyle);

            link = creationHelper.createHyperlink(HyperlinkType.DOCUMENT);
            link.setLabel(this.treesById.get(treeId).getCode());
            // Overview data starts at Excel row 2 and follows the sorted order, so index 0 links
            // to A2 and index 2 links to A4.
            link.setAddress("'Overview'!A" + (sortedTreeIds.indexOf(treeId)+2));
            linkCell.setHyperlink(link);

            row = treeSheet.createRow(1);

            int i=0;
            helper.createCell(row, i++, "Code", boldBorderStyle);
            helper.createCell(row, i++, "Title", boldBorderStyle);
            helper.createCell(row, i++, "Type", boldBorderStyle);
            helper.createCell(row, i++, "Subtype", boldBorderStyle);
            helper.createCell(row, i++, "Node hidden", boldBorderStyle);
            helper.createCell(row, i++, "suggestedDocumentName", boldBorderStyle);
            helper.createCell(row, i++, "single", boldBorderStyle);
            helper.createCell(row, i++, "Document hidden", boldBorderStyle);
            helper.createCell(row, i++, "required", boldBorderStyle);
            helper.createCell(row, i++, "viewAs", boldBorderStyle);

            r=2;
            tree = this.treesById.get(treeId);
            // A section without documents gets one row; a section with documents gets one row per
            // document, each repeating the section's code, title and hidden flag.
            for ( TocNode section : tree.flatten() ) {
                if ( section.getDocuments().isEmpty() ) {
                    row = treeSheet.createRow(r++);

                    i=0;
                    helper.createCell(row, i++, section.getCode(), borderStyle);
                    helper.createCell(row, i++, section.getTitle(), borderStyle);

                    // Type and Subtype are left blank for a section without documents.
                    i+=2;

                    helper.createCell(row, i++, String.valueOf(section.isHidden()), borderStyle);

                    // The five document columns are skipped, so i ends at 10 in both branches and
                    // the filter width matches the header.
                    i+=5;

                } else {
                    for ( TocDocument tocDoc : section.getDocuments() ) {
                        row = treeSheet.createRow(r++);

                        i=0;
                        helper.createCell(row, i++, section.getCode(), borderStyle);
                        helper.createCell(row, i++, section.getTitle(), borderStyle);
                        // The document code is parsed into main type and subtype for separate
                        // columns.
                        IuclidTypeIdentifier docTypeId = new IuclidTypeIdentifier(tocDoc.getCode());
                        helper.createCell(row, i++, docTypeId.getMaintype(), borderStyle);
                        helper.createCell(row, i++, docTypeId.getSubtype(), borderStyle);
                        helper.createCell(row, i++, String.valueOf(section.isHidden()), borderStyle);

                        helper.createCell(row, i++, tocDoc.getSuggestedDocumentName(), borderStyle);
                        helper.createCell(row, i++, String.valueOf(tocDoc.isSingle()), borderStyle);
                        helper.createCell(row, i++, String.valueOf(tocDoc.isHidden()), borderStyle);
                        helper.createCell(row, i++, String.valueOf(tocDoc.isRequired()), borderStyle);
                        helper.createCell(row, i++, tocDoc.getViewAs(), borderStyle);
                    }
                }
            }

            // The filter starts at row 1, the header, which keeps the row 0 link out of it; i is
            // always 10 because the header alone sets it.
            helper.setColumnWidths(treeSheet);

            // set auto filter
            treeSheet.setAutoFilter(new CellRangeAddress(1, r-1, 0, i-1));
        }

        // Created after the tree sheets and then moved to index 0, so it opens first while keeping
        // the sorted tree order behind it.
        Sheet overviewSheet = wb.createSheet("Overview");
        helper.clearColumnCounter();

        row = overviewSheet.createRow(0);
        int i=0;
        helper.createCell(row, i++, "Name", boldBorderStyle);
        helper.createCell(row, i++, "Title", boldBorderStyle);
        helper.createCell(row, i++, "Link", boldBorderStyle);

        r=1;
        String treeSheetName;
        Row treeRow;
        for ( String treeId : sortedTreeIds) {
            treeSheetName = getTreeSheetName(treeId);
            treeRow = overviewSheet.createRow(r++);
            i=0;
            helper.createCell(treeRow, i++, treeId, borderStyle);
            helper.createCell(treeRow, i++, this.treesById.get(treeId).getTitle(), borderStyle);
            // Each link points to A2 of the tree sheet, its header row; the sheet name is quoted
            // in the address because it may hold characters Excel treats specially.
            linkCell = helper.createCell(treeRow, i++, treeSheetName, hyperlinkStyle);

            link = creationHelper.createHyperlink(HyperlinkType.DOCUMENT);
            link.setLabel(treeSheetName);
            link.setAddress("'"+treeSheetName+"'!A2");
            linkCell.setHyperlink(link);
        }

        // The filter spans the three columns and every tree row.
        helper.setColumnWidths(overviewSheet);

        // set auto filter
        overviewSheet.setAutoFilter(new CellRangeAddress(0, r-1, 0, i-1));

        // set Overview sheet index to 0
        wb.setSheetOrder("Overview", 0);

        // set active tab to Overview
        wb.setActiveSheet(0);
    }

    /**
     * Shortens tree ids into sheet names by dropping underscores and abbreviating words in a fixed
     * order. Later replacements act on the output of earlier ones: "SUBSTANCE_TEMPLATE" becomes
     * "SUBSTANCETEMPLATE", then "SUBTEMPLATE", then "SUBTPL". "FOR" is replaced wherever those
     * letters appear, even inside a longer word.
     */
    private String getTreeSheetName(String treeId) {
        return treeId.replaceAll("_", "")
                    .replaceAll("MIXTURE", "MIX")
                    .replaceAll("SUBSTANCE", "SUB")
                    .replaceAll("TEMPLATE", "TPL")
                    .replaceAll("PRODUCT", "PROD")
                    .replaceAll("DOCUMENT", "DOC")
                    .replaceAll("LEVEL", "LVL")
                    .replaceAll("MICRO", "MCR")
                    .replaceAll("ACTIVE", "ACTV")
                    .replaceAll("OTHER", "THR")
                    .replaceAll("FOR", "4")
                    .replaceAll("PPP", "3P")
                    .replaceAll("CONTENT", "CNTNT");
    }

    /**
     * Writes a summary row per composition type with its distinct document count and path count,
     * then a detail sheet per non-empty type listing its paths.
     */
    private void createCompositionsSheet(Workbook wb) {
        logger.info("Create Compositions sheet");

        Sheet compSheet = wb.createSheet("Compositions");

        Row row = compSheet.createRow(0);
        helper.createCell(row, 0, "Composition Type", boldBorderStyle);
        helper.createCell(row, 1, "# Documents", boldBorderStyle);
        helper.createCell(row, 2, "# Fields", boldBorderStyle);

        CompositionMetrics metrics = CompositionMetrics.evaluate(docDefinitions);

        int rowc = 1;
        Row compRow;
        for ( CompositionType compType : metrics.getCompositions().keySet()) {
            compRow = compSheet.createRow(rowc++);
            helper.createCell(compRow, 0, compType.toString(), borderStyle);
            // Documents are counted as distinct "type" or "type.subtype" strings: paths (A,null),
            // (A,null), (A,X) give "A", "A", "A.X", so 2 documents and 3 fields.
            long docs = metrics.getCompositions().get(compType).stream().map(path -> path.getType()+((path.getSubtype()!=null) ? "."+path.getSubtype() : "")).distinct().count();
            helper.createCell(compRow, 1, (int) docs, borderStyle);
            int fields = metrics.getCompositions().get(compType).size();
            helper.createCell(compRow, 2, fields, borderStyle);
        }

        compSheet.setColumnWidth(0, 10000);
        compSheet.setColumnWidth(1, 5000);
        compSheet.setColumnWidth(2, 5000);

        Sheet compTypeSheet;
        List<QualifiedPath> paths;
        int rowt;
        // A type with no paths still has a summary row but gets no detail sheet.
        for ( CompositionType compType : metrics.getCompositions().keySet()) {
            paths = metrics.getCompositions().get(compType);

            if ( paths == null || paths.size() == 0 ) {
                continue;
            }

            compTypeSheet = wb.createSheet(compType.toString());
            helper.clearColumnCounter();

            Row typeHeaderRow = compTypeSheet.createRow(0);
            helper.createCell(typeHeaderRow, 0, "Type", boldBorderStyle);
            helper.createCell(typeHeaderRow, 1, "Subtype", boldBorderStyle);
            helper.createCell(typeHeaderRow, 2, "Path", boldBorderStyle);

            rowt = 1;
            for ( QualifiedPath path : paths ) {
                Row compPathRow = compTypeSheet.createRow(rowt++);
                helper.createCell(compPathRow, 0, path.getType().toString(), borderStyle);
                helper.createCell(compPathRow, 1, path.getSubtype(), borderStyle);
                helper.createCell(compPathRow, 2, path.getPath(), borderStyle);
            }

            // fit auto column width
            helper.setColumnWidths(compTypeSheet);

            // set auto filter
            compTypeSheet.setAutoFilter(new CellRangeAddress(0, rowt-1, 0, 2));
        }
    }

    /**
     * Returns the set of attributes that belong to this type.
     */
    private Set<String> getDistinctTypeAttributes(String type) {
        // Union of the attribute keys of every entry of this type; the Set's iteration order
        // becomes the column order after the fixed columns.
        return entriesByType.get(type).stream().flatMap(entry -> entry.getAttributes().keySet().stream()).collect(Collectors.toSet());
    }

    /**
     * Columns 0 to 4 are always Type, Subtype, Path, Name and inTabular; attribute columns follow
     * from index 5, and fillEntry relies on that boundary.
     */
    private Map<String, Integer> fillHeader(Sheet typeSheet, Set<String> typeAttributes) {
        Map<String, Integer> headerColumns = new HashMap<>();

        Row row = typeSheet.createRow(0);
        int i=0;

        headerColumns.put("Type", i);
        helper.createCell(row, i++, "Type", boldBorderStyle);
        headerColumns.put("Subtype", i);
        helper.createCell(row, i++, "Subtype", boldBorderStyle);
        headerColumns.put("Path", i);
        helper.createCell(row, i++, "Path", boldBorderStyle);
        headerColumns.put("Name", i);
        helper.createCell(row, i++, "Name", boldBorderStyle);

        headerColumns.put("inTabular", i);
        helper.createCell(row, i++, "inTabular", boldBorderStyle);
        for ( String typeAttr : typeAttributes) {
            headerColumns.put(typeAttr, i);
            helper.createCell(row, i++, typeAttr, boldBorderStyle);
        }

        return headerColumns;
    }

    private void fillEntry(Sheet typeSheet, Map<String, Integer> headerColumns, DefinitionEntry entry) {
        // The header sits in row 0, so the first entry goes to row 1 and each later entry to the
        // next free row.
        Row row = typeSheet.createRow(typeSheet.getLastRowNum()+1);

        int i=0;
        String[] typeDetails = getTypeDetails(entry.getDefinition());
        helper.createCell(row, i++, typeDetails[0]);
        helper.createCell(row, i++, typeDetails[1]);
        helper.createCell(row, i++, entry.getPath());
        helper.createCell(row, i++, entry.getName());

        // Written as "true" for entries inside a tabular block and empty otherwise.
        helper.createCell(row, i++, entry.getInTabular() ? String.valueOf(entry.getInTabular()) : "");
        for ( String headerColumn : headerColumns.keySet()) {
            // Indexes below 5 are the fixed columns already written above; only attribute columns
            // are filled here.
            if ( headerColumns.get(headerColumn) < 5 ) { // excluded headers
                continue;
            }
            // Attribute values are written with toString, and an empty string marks an attribute
            // this entry lacks.
            helper.createCell(row, headerColumns.get(headerColumn), entry.getAttributes().containsKey(headerColumn) ? entry.getAttributes().get(headerColumn).toString() : "");
        }
    }

    /**
     * A definition without contents is logged and adds no entries.
     */
    private void extractContents(DocumentDefinition docDef, List<Map<String, Object>> contents) {
        if ( contents == null ) {
            logger.info("Document definition for "+docDef.getIdentifier()+" has no contents");
            return;
        }
        logger.info("Extract contents for document definition for "+docDef.getIdentifier());
        for ( Map<String, Object> contentEntry : contents ) {
            extractEntry(docDef, "", contentEntry, false);
        }
    }

    /**
     * Adds one entry per node, depth first, with its path joined to the parent's. Every key except
     * name, type and contents becomes an attribute. A node must have "name" and "type", or
     * toString throws NullPointerException. inTabular is true only for direct children of a
     * tabular block, since each level passes down its own tabular flag and not the inherited one.
     */
    private void extractEntry(DocumentDefinition docDef, String path, Map<String, Object> entry, boolean tabularBlockParent) {
        DefinitionEntry defEntry = new DefinitionEntry();
        defEntry.setDefinition(docDef.getIdentifier());
        defEntry.setName(entry.get("name").toString());
        defEntry.setPath(DefinitionJsonUtil.joinPath(path, defEntry.getName()));
        defEntry.setType(entry.get("type").toString());
        defEntry.setInTabular(tabularBlockParent);

        // a contentEntry may contain the tabular property, we check if this entry is a block and this entry is tabular
        boolean tabularBlock = isTabularBlock(defEntry, entry);

        for ( String attrKey : entry.keySet() ) {
            if ( attrKey.equalsIgnoreCase("name") || attrKey.equalsIgnoreCase("type") || attrKey.equalsIgnoreCase("contents") ) {
                continue;
            }
            defEntry.setAttribute(attrKey, entry.get(attrKey));
        }

        // The first entry of a type opens that type's list.
        if ( !entriesByType.containsKey(defEntry.getType()) ) {
            entriesByType.put(defEntry.getType(), new ArrayList<>());
        }
        entriesByType.get(defEntry.getType()).add(defEntry);

        if ( entry.containsKey("contents") ) {
            // Child contents are expected to be a list of maps.
            List<Map<String, Object>> contents = (List)entry.get("contents");
            for ( Map<String, Object> content : contents ) {
                extractEntry(docDef, defEntry.getPath(), content, tabularBlock);
            }
        }
    }

    /**
     * True only when the type is exactly "block" and "tabular" holds Boolean true; a missing value
     * counts as false, and a non-Boolean value throws ClassCastException.
     */
    private boolean isTabularBlock(DefinitionEntry defEntry, Map<String, Object> entry) {
        boolean tabular = false;
        if ( entry.get("tabular") != null ) {
            tabular = (Boolean)entry.get("tabular");
        }

        boolean tabularBlock = false;
        if ( "block".equals(defEntry.getType()) && tabular ) {
            tabularBlock = true;
        }

        return tabularBlock;
    }
}
