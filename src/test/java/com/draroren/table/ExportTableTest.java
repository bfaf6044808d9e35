/*
 * Checks that ExportTable writes recognized tables to CSV and Excel files and that it fails
 * without a target file. Each test draws two tables of 3 x 2 cells, runs GetTables and then sets
 * the texts of the first table's cells directly, so the exported content does not depend on what
 * OCR reads. It then runs ExportTable in the same context and reads the _EXIT_CODE variable. The
 * files go to a temporary folder that the rule creates for each test.
 */
package com.draroren.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.draroren.robot.scripting.ScriptingContext;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExportTableTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Recognizes two tables of 3 x 2 cells, the first with texts and a header spanning its first
     * two columns, and gives its cells the texts that OCR reads.
     */
    private static ScriptingContext recognizeTwoTables() throws Exception {
        // Texts fill the first table row by row, so index i maps to row i / 3 and column i % 3.
        // The entry at index 1 is null because the header cell spans the first two columns. "Pear,
        // ripe" holds a comma, which the CSV export has to quote.
        String[] texts = { "Fruit", null, "Price", "Pear, ripe", "PR", "2.25" };
        ScriptingContext ctx = new Desktop()
                .table(40, 30, 3, 2, 200, 50, texts).cell(0, 0, 1, 2, Desktop.HEADER, texts[0])
                .table(40, 300, 3, 2, 200, 50)
                .run("GetTables");
        // The first recognized table is the upper one, at y = 30; its spanned header is still
        // reached at [0][0].
        Cell[][] cells = ((List<TableModel>) ctx.get(GetTables.CONTEXT_RECOGNIZED_TABLES)).get(0).getCellArray();
        for (int i = 0; i < texts.length; i++) {
            if (texts[i] != null)
                cells[i / 3][i % 3].setText(texts[i]);
        }
        return ctx;
    }

    /** Exports to the file and returns the exit code. */
    private static String export(ScriptingContext ctx, String parameters) throws Exception {
        // The export runs through the context's own script manager, so it sees the recognized
        // tables and the variables set on the context.
        ctx.getScriptManager().run("com.draroren.table.ExportTable " + parameters, ctx);
        return ctx.getVariableAsString("_EXIT_CODE");
    }

    @Test
    public void exportsToCsv() throws Exception {
        File csv = new File(folder.getRoot(), "tables.csv");
        // With tables=1 only the first table is written: rows joined by a newline with no trailing
        // one, and blank cells as empty fields.
        assertEquals("0", export(recognizeTwoTables(), "tables=1 file=" + csv));
        assertEquals("Fruit,,Price\n\"Pear, ripe\",PR,2.25", new String(Files.readAllBytes(csv.toPath()), "UTF-8"));
        // A list written with spaces after its separators, as in tables="2; 1"
        ScriptingContext ctx = recognizeTwoTables();
        // The table list comes from a context variable, with a space after its separator. Table 2
        // is written first as two rows of empty fields, then two empty lines, then table 1.
        ctx.setVariable("tables", "2; 1");
        assertEquals("0", export(ctx, "file=" + csv));
        assertEquals(",,\n,,\n\n\nFruit,,Price\n\"Pear, ripe\",PR,2.25", new String(Files.readAllBytes(csv.toPath()), "UTF-8"));
    }

    @Test
    public void exportsToExcelWithMergesOnTheirOwnSheet() throws Exception {
        for (String name : new String[] { "tables.xlsx", "tables.xls" }) {
            File file = new File(folder.getRoot(), name);
            assertEquals("0", export(recognizeTwoTables(), "file=" + file));
            try (Workbook wb = WorkbookFactory.create(file)) {
                // Each table goes on its own sheet, named by its number from 1; without a tables
                // parameter both tables are exported.
                Sheet sheet = wb.getSheet("1");
                assertEquals("Fruit", sheet.getRow(0).getCell(0).getStringCellValue());
                assertEquals("Pear, ripe", sheet.getRow(1).getCell(0).getStringCellValue());
                assertEquals("2.25", sheet.getRow(1).getCell(2).getStringCellValue());
                // The header spanning two columns becomes the only merged region, A1:B1, while the
                // second table, which has no spans, gets none.
                assertEquals("A1:B1", sheet.getMergedRegion(0).formatAsString());
                assertEquals(1, sheet.getNumMergedRegions());
                assertEquals(0, wb.getSheet("2").getNumMergedRegions());
            }
        }
    }

    @Test
    public void failsWithoutFile() throws Exception {
        ScriptingContext ctx = recognizeTwoTables();
        try {
            // Without a file parameter the export throws, and it has already set the exit code to
            // 1 when it does.
            export(ctx, "");
            fail();
        } catch (IllegalArgumentException ex) {
            assertEquals("No target file specified!", ex.getMessage());
        }
        assertEquals("1", ctx.getVariableAsString("_EXIT_CODE"));
    }
}
