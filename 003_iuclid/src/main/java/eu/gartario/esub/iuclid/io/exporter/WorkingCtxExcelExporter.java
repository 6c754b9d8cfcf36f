/*
 * Builds an .xlsx workbook that describes a working context and returns it as bytes: a metadata
 * block, a header row, and the table of contents tree with its document codes. The
 * entity-type/tree-code overload finds the matching working context definition and tree in the
 * definition, then delegates to the workbook builder. That builder fills metadata rows 0 to 4,
 * puts the header on row 6 and writes the tree from row 7. The two cell styles are created per
 * workbook and kept in fields so the row helpers can use them.
 */
package eu.gartario.esub.iuclid.io.exporter;

import eu.gartario.esub.iuclid.client.dto.WorkingContext;
import eu.gartario.esub.iuclid.client.entities.IuclidEntityType;
import eu.gartario.esub.iuclid.client.entities.TocDocument;
import eu.gartario.esub.iuclid.client.entities.TocNode;
import eu.gartario.esub.iuclid.client.entities.WorkingContextDefinition;
import eu.gartario.esub.iuclid.definition.IuclidDefinition;
import eu.gartario.esub.iuclid.definition.IuclidTypeIdentifier;
import eu.gartario.esub.iuclid.util.ExcelHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class WorkingCtxExcelExporter {

  private final IuclidDefinition definition;
  /**
   * Column titles placed after the level columns; the header writes them in order from the
   * document column, and the tree writes codes only into the first.
   */
  public static final String[] DOCUMENT_COLUMNS = new String[] {"Documents"};

  private ExcelHelper helper = new ExcelHelper();

  /**
   * Both styles are set at the start of each workbook build, before any row is written, because a
   * style belongs to a single workbook.
   */
  private CellStyle borderStyle;
  private CellStyle boldBorderStyle;

  public WorkingCtxExcelExporter(IuclidDefinition definition) {
    super();
    this.definition = definition;
  }

  public byte[] export(IuclidEntityType entityType, String treeCode) throws IOException {
    // Several trees may share one code, so all of their ids are collected and any of them can
    // serve as the main tree.
    Set<String> possibleTreeIds = definition.getTrees().entrySet().stream()
        .filter(t -> t.getValue().getCode().equals(treeCode)).map(Map.Entry::getKey)
        .collect(Collectors.toSet());

    if (possibleTreeIds.isEmpty()) {
      throw new IllegalArgumentException(
          "Tree code <" + treeCode + "> not found in definition");
    }


    // Takes the first definition that applies to the entity type and whose main tree has the
    // requested code; any further matches are ignored.
    Optional<WorkingContextDefinition> wcDef = definition.getWorkingContextDefinitions().stream()
        .filter(
            wcd -> wcd.getApplicableFor().equals(entityType.toString())
            && possibleTreeIds.contains(wcd.getMainTreeId()))
        .findFirst();

    if (wcDef.isEmpty()) {
      throw new IllegalArgumentException(
          "Working context not found in definition for type <" + entityType.toString()
              + "> and tree code <" + treeCode + ">");
    }
    // The working context is mapped from the found definition's own type and its main tree.
    return export(wcDef.get(), WorkingContext.map(IuclidEntityType.valueOf(wcDef.get().getApplicableFor()),
        definition.getTrees().get(wcDef.get().getMainTreeId())));
  }


  public byte[] export(WorkingContextDefinition wcd, WorkingContext wc) throws IOException {
    return export(wcd, wc, null);
  }

  public byte[] export(WorkingContextDefinition wcd, WorkingContext wc, String customView)
      throws IOException {
    try (Workbook wb = new XSSFWorkbook()) {
      borderStyle = helper.getBorderStyle(wb);
      boldBorderStyle = helper.getBoldBorderStyle(wb);

      Sheet sheet = wb.createSheet("WorkingContext");

      // Rows 0 to 4 hold metadata and the returned 5 is the next free row; row 5 stays empty as a
      // spacer.
      int metaEndIdx = createMetadata(sheet, wcd, customView);

      int docCellIdx = createHeader(sheet, wc, metaEndIdx);

      // The header sits on row metaEndIdx + 1, so the tree starts on the row below it; each
      // createToc call returns the number of rows it used, which moves the cursor down.
      int tocIdx = metaEndIdx + 2;
      for (TocNode section : wc.getNode().getSections()) {
        tocIdx = tocIdx + createToc(sheet, section, 0, docCellIdx, tocIdx);
      }

      // Autosizes up to one column past the first document column.
      int colCount = docCellIdx + 2;
      for (int i = 0; i < colCount; i++) {
        sheet.autoSizeColumn(i);
      }

      try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
        wb.write(out);
        return out.toByteArray();
      }
    }
  }

  private int createMetadata(Sheet sheet, WorkingContextDefinition wcd, String customView) {
    int metaIdx = 0;

    Row providerRow = sheet.createRow(metaIdx++);
    helper.createCell(providerRow, 0, "Provider",boldBorderStyle);
    helper.createCell(providerRow, 1, wcd.getProvider(), borderStyle);

    Row titleRow = sheet.createRow(metaIdx++);
    helper.createCell(titleRow, 0, "Title",boldBorderStyle);
    helper.createCell(titleRow, 1, wcd.getTitle(), borderStyle);

    Row applicableForRow = sheet.createRow(metaIdx++);
    helper.createCell(applicableForRow, 0, "Applicable For",boldBorderStyle);
    helper.createCell(applicableForRow, 1, wcd.getApplicableFor(), borderStyle);
    
    Row customViewRow = sheet.createRow(metaIdx++);
    helper.createCell(customViewRow, 0, "Custom View",boldBorderStyle);
    helper.createCell(customViewRow, 1, StringUtils.isNotEmpty(customView) ? customView : "", borderStyle);

    Row iuclidRow = sheet.createRow(metaIdx++);
    helper.createCell(iuclidRow, 0, "IUCLID",boldBorderStyle);
    helper.createCell(iuclidRow, 1, definition.getVersion(), borderStyle);


    return metaIdx;
  }

  /**
   * For a root three levels deep (root, section, subsection), countLevels gives 3, which yields
   * "Level 1" and "Level 2" in columns 0 and 1 and "Documents" in column 2. The root gets no
   * column because only its sections are printed.
   */
  private int createHeader(Sheet sheet, WorkingContext wc, int startIdx) {
    Row headerRow = sheet.createRow(startIdx + 1);
    int lvlCount = countLevels(wc.getNode());
    int cellIdx = 0;
    for (; cellIdx < lvlCount - 1; cellIdx++) {
      helper.createCell(headerRow, cellIdx, "Level " + (cellIdx + 1),boldBorderStyle);

    }
    int docCellIdx = cellIdx;
    for (String docCol : DOCUMENT_COLUMNS) {
      helper.createCell(headerRow, cellIdx++, docCol,boldBorderStyle);
    }

    return docCellIdx;
  }

  private int createToc(Sheet sheet, TocNode node, int levelIdx, int docCellIdx, int rowIdx) {
    // Falls back to the title alone when the code is null or empty, e.g. "7.1 - Toxicity" versus
    // "Toxicity".
    String entry = StringUtils.isNotEmpty(node.getCode()) ? node.getCode() + " - " + node.getTitle()  : node.getTitle();

    Row nodeRow = sheet.createRow(rowIdx);
    helper.createCell(nodeRow, levelIdx, entry);

    int docRowOffset = 0;

    // The first entry shares the node's row; each later document-type entry (list position above
    // zero) opens a new row and counts as an extra row.
    if (node.getDocuments() != null) {
      for (int i = 0; i < node.getDocuments().size(); i++) {
        TocDocument doc = node.getDocuments().get(i);

        IuclidTypeIdentifier docTypeId = new IuclidTypeIdentifier(doc.getCode());  
        // Only codes whose main type is a document are listed; other entries take no row.
        if (IuclidEntityType.isDocument(docTypeId.getMaintype() )) {
          if (i > 0) {
            rowIdx++;
            nodeRow = sheet.createRow(rowIdx);
            docRowOffset++;
          }
          helper.createCell(nodeRow, docCellIdx, doc.getCode());
        }        
      }
    }

    // Counts the node row itself; child subtrees start right after the node's last document row.
    int rowOffset = 1;
    if (node.getSections() != null) {
      for (TocNode section : node.getSections()) {
        rowOffset += createToc(sheet, section, levelIdx + 1, docCellIdx, rowIdx + rowOffset);
      }
    }

    // E.g. a node with three documents and one leaf child uses rows r to r+2 itself, puts the
    // child on r+3, and returns 1 + 1 + 2 = 4.
    return rowOffset + docRowOffset;
  }

  /**
   * Depth including the node itself: a leaf is 1, otherwise 1 plus the deepest child.
   */
  private int countLevels(TocNode node) {
    int count = 1;
    if (node.getSections() != null && !node.getSections().isEmpty()) {
      List<Integer> counts = new ArrayList<>();
      for (TocNode section : node.getSections()) {
        counts.add(countLevels(section));
      }
      count = count + Collections.max(counts);
    }
    return count;
  }

}
