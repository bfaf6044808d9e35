package com.draroren.table;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Dimension;
import java.util.List;

import org.junit.Test;

public class TableAnalysisTest {

    /** Recognizes the tables on the desktop with the GetTables defaults. */
    private static List<TableModel> recognize(Desktop desktop) {
        return new TableAnalysis().recognizeTables(desktop.image, null,
                new Dimension(GetTables.DEFAULT_MIN_CELL_WIDTH, GetTables.DEFAULT_MIN_CELL_HEIGHT),
                new Dimension(GetTables.DEFAULT_MIN_COLS, GetTables.DEFAULT_MIN_ROWS), GetTables.DEFAULT_SPACING, 0);
    }

    /** Asserts the size of the only or first table. */
    private static void assertTable(int rows, int columns, List<TableModel> tables) {
        assertEquals(rows + " x " + columns, tables.get(0).getRowCount() + " x " + tables.get(0).getColumnCount());
    }

    @Test
    public void spansReachingTheLastColumnOrRowStayInTheTable() {
        // Header spanning the last two columns
        assertTable(3, 3, recognize(new Desktop().table(40, 30, 3, 3, 120, 30)
                .cell(0, 1, 1, 2, Desktop.HEADER, null)));
        // Title row spanning all columns
        assertTable(4, 3, recognize(new Desktop().table(40, 30, 3, 4, 120, 30)
                .cell(0, 0, 1, 3, Desktop.HEADER, null)));
        // Cell spanning the last two rows of the first column
        assertTable(3, 3, recognize(new Desktop().table(40, 30, 3, 3, 120, 30)
                .cell(1, 0, 2, 1, Color.WHITE, null)));
        // A second table lower right splits a column of the first grid into spans
        List<TableModel> tables = recognize(new Desktop().table(40, 30, 3, 4, 160, 40).table(420, 400, 2, 2, 80, 25));
        assertEquals(2, tables.size());
        assertTable(4, 3, tables);
    }

    @Test
    public void bottomRowOfOneCellAcrossTheTableIsLeftOut() {
        assertTable(2, 3, recognize(new Desktop().table(40, 30, 3, 3, 120, 30)
                .cell(2, 0, 1, 3, Color.WHITE, null)));
    }
}
