package eu.gartario.esub.iuclid.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Cell styles and cell helpers for the XLSX reports. Created cells record the widest text per
 * column, which setColumnWidths applies to a sheet.
 */
public class ExcelHelper {

    /**
     * POI column widths are measured in 1/256 of a character width.
     */
    private static final int FONT_UNIT = 256;
    /**
     * Excel's maximum column width in characters.
     */
    private static final int MAX_CELL_CHARS = 255;

    private final Map<Integer, Integer> columnChars = new HashMap<>();
    private final DataFormatter formatter = new DataFormatter();

    public CellStyle getBorderStyle(Workbook wb) {
        CellStyle style = wb.createCellStyle();
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        return style;
    }

    public CellStyle getBoldBorderStyle(Workbook wb) {
        CellStyle style = getBorderStyle(wb);
        Font boldFont = wb.createFont();
        boldFont.setBold(true);
        style.setFont(boldFont);
        return style;
    }

    public CellStyle getHyperlinkStyle(Workbook wb) {
        CellStyle style = getBorderStyle(wb);
        Font hyperlinkFont = wb.createFont();
        hyperlinkFont.setUnderline(Font.U_SINGLE);
        hyperlinkFont.setColor(IndexedColors.BLUE.getIndex());
        style.setFont(hyperlinkFont);
        return style;
    }

    /**
     * A null value gives a blank cell.
     */
    public Cell createCell(Row row, int columnIndex, String value) {
        Cell cell = row.createCell(columnIndex);
        cell.setCellValue(value);
        countColumnChars(columnIndex, value);
        return cell;
    }

    public Cell createCell(Row row, int columnIndex, String value, CellStyle style) {
        Cell cell = createCell(row, columnIndex, value);
        cell.setCellStyle(style);
        return cell;
    }

    public Cell createCell(Row row, int columnIndex, int value, CellStyle style) {
        Cell cell = row.createCell(columnIndex);
        cell.setCellValue(value);
        cell.setCellStyle(style);
        countColumnChars(columnIndex, String.valueOf(value));
        return cell;
    }

    public void clearColumnCounter() {
        columnChars.clear();
    }

    /**
     * Sets each recorded column to its widest text, at most 255 characters.
     */
    public void setColumnWidths(Sheet sheet) {
        columnChars.forEach((columnIndex, chars) ->
                sheet.setColumnWidth(columnIndex, Math.min(chars, MAX_CELL_CHARS) * FONT_UNIT));
    }

    /**
     * The cell's text as displayed, numbers included; null for a missing cell.
     */
    public String getCellAsString(Cell cell) {
        return cell == null ? null : formatter.formatCellValue(cell);
    }

    private void countColumnChars(int columnIndex, String value) {
        int chars = value == null ? 0 : value.length();
        columnChars.merge(columnIndex, chars, Math::max);
    }
}
