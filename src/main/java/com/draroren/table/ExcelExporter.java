/*
 * Writes chosen tables of TableModel objects to a spreadsheet file with one sheet per table, in
 * the legacy binary format unless the file name ends in xlsx. Each table's cell grid is walked row
 * by row: each distinct Cell is written once, with thin borders, where it first appears, and a
 * cell met again is merged over its row and column span. Table numbers are 1-based throughout.
 */
package com.draroren.table;

import com.draroren.robot.scripting.commands.impl.ExcelCommand;
import com.draroren.robot.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * This implementation of a {@link Exporter} exports tables to spreadsheet.
 */
class ExcelExporter implements Exporter {

    /**
     * Exports tables to Excel format.
     * 
     * @param tableList the tables
     * @param tables the indexes of the tables to export
     * @param out the output file
     * @throws IOException if the file can't be written
     */
    @Override
    public void export(List<TableModel> tableList, int[] tables, File out) throws IOException {
        // A name without a spreadsheet extension gets ".xls" appended, so "report" becomes
        // "report.xls" and the binary workbook is chosen below.
        String s = out.getName().toLowerCase();
        if (!s.endsWith(".xls") && !s.endsWith(".xlsx")) {
            out = new File(out.getParent(), out.getName() + ".xls");
        }
        // A null selection exports every table; with three tables the array becomes {1, 2, 3},
        // matching the 1-based lookup below.
        if (tables == null) {
            tables = new int [tableList.size()];
            for (int i=1; i<=tables.length; i++) tables[i-1] = i;
        }
        Workbook workBook = null;
        if (out != null && "xlsx".equalsIgnoreCase(Utils.getExtension(out))) {
            workBook = (Workbook) ExcelCommand.createXLSXWorkbook(null);
        } else {
            workBook = new HSSFWorkbook();
        }
        // A spanning cell sits at several grid positions as one object, so this list spots
        // repeats; it is shared across all sheets.
        List<Cell> cache = new ArrayList<Cell>();
        CellStyle style = workBook.createCellStyle();
        style.setBorderBottom(CellStyle.BORDER_THIN);
        style.setBorderTop(CellStyle.BORDER_THIN);
        style.setBorderLeft(CellStyle.BORDER_THIN);
        style.setBorderRight(CellStyle.BORDER_THIN);
        for (int i=0; i< tables.length; i++) {
            Sheet sheet = workBook.createSheet(Integer.toString(tables[i]));
            // Each sheet merges only the spanning cells of its own table
            List<Cell> span = new ArrayList<Cell>();
            TableModel tm = tableList.get(tables[i]-1);
            Cell [][] cells = tm.getCellArray();
            Row row;
            for (int rowIndex = 0; rowIndex < cells.length; rowIndex++) {
                Cell [] trow = cells[rowIndex];
                row = sheet.createRow(rowIndex);
                Cell tcell;
                for (int colIndex = 0; colIndex < trow.length; colIndex++) {
                    tcell = trow[colIndex];
                    // The first sighting writes the cell; the second queues it once for merging;
                    // any later sighting is skipped.
                    if (!cache.contains(tcell)) {
                        cache.add(tcell);
                    } else if (!span.contains(tcell)) {
                        span.add(tcell);
                        continue;
                    } else continue;
                    org.apache.poi.ss.usermodel.Cell cell = row.createCell(colIndex);
                    String value = tcell.getText();
                    if (value != null) cell.setCellValue(value);
                    else cell.setCellType(org.apache.poi.ss.usermodel.Cell.CELL_TYPE_BLANK);
                    cell.setCellStyle(style);
                }
            }
            // The region comes from the cell's own indexes, so a cell at row 2, column 1 with
            // rowspan 2 and colspan 3 merges rows 2–3 and columns 1–3.
            for (Cell c : span) {
                int ri = c.getRowIndex();
                int ci = c.getColumnIndex();
                sheet.addMergedRegion(new CellRangeAddress(
                    ri, ri + c.getRowspan() - 1,
                    ci, ci + c.getColspan() - 1));
            }
            // Column count is taken from the first row; a failed auto-size is ignored so the
            // export still completes.
            for (int j=0; j < cells[0].length; j++) {
                try {
                    sheet.autoSizeColumn(j,true);
                } catch (Exception ex) { } // Do nothing
            }
        }
        try (FileOutputStream fos = new FileOutputStream(out)) {
            workBook.write(fos);
        }
    }    
}
