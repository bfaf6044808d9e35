/*
 * Checks that GetTables finds tables on drawn desktops and reports them in numbered variables such
 * as _TABLE1_X, counted from 1. The tests cover the minimum row count, the minimum cell width and
 * height, and the cmparea search region. The OCR tests check the text joined from every cell, both
 * for the whole desktop and inside cmparea. Each test builds a new Desktop and runs its script
 * calls in one fresh context.
 */
package com.draroren.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.draroren.robot.scripting.ScriptingContext;

import org.junit.Test;

public class GetTablesTest {

    /** A table of 4 x 3 cells of 119 x 29 pixels and a smaller one of 2 x 2 cells of 80 x 25 lower right. */
    private static Desktop twoTables() {
        // Each table is drawn with one pixel lines around and between its cells. The first table
        // covers 4 * 120 + 1 = 481 x 3 * 30 + 1 = 91 pixels from 40, 30, and the second covers 161
        // x 51 pixels from 600, 400.
        return new Desktop().table(40, 30, 4, 3, 119, 29).table(600, 400, 2, 2, 80, 25);
    }

    /** A table of large clear words. */
    private static Desktop words() {
        return new Desktop().table(40, 30, 2, 2, 200, 50, "APPLE", "PEAR", "PLUM", "LIME");
    }

    @Test
    public void recognizesTables() throws Exception {
        ScriptingContext ctx = twoTables().run("GetTables");
        assertEquals("0", ctx.getVariableAsString("_EXIT_CODE"));
        assertEquals("2", ctx.getVariableAsString("_TABLE_COUNT"));
        assertEquals("3", ctx.getVariableAsString("_TABLE1_ROWS"));
        assertEquals("4", ctx.getVariableAsString("_TABLE1_COLUMNS"));
        assertEquals("12", ctx.getVariableAsString("_TABLE1_CELLS"));
        // Bounds start inside the outer line. The width of 479 is 4 * 119 for the cells plus 3
        // inner lines, and the height of 89 is 3 * 29 plus 2.
        assertEquals("41", ctx.getVariableAsString("_TABLE1_X"));
        assertEquals("31", ctx.getVariableAsString("_TABLE1_Y"));
        assertEquals("479", ctx.getVariableAsString("_TABLE1_W"));
        assertEquals("89", ctx.getVariableAsString("_TABLE1_H"));
        assertEquals("2", ctx.getVariableAsString("_TABLE2_ROWS"));
        assertEquals("2", ctx.getVariableAsString("_TABLE2_COLUMNS"));
        assertEquals("601", ctx.getVariableAsString("_TABLE2_X"));
        assertEquals("401", ctx.getVariableAsString("_TABLE2_Y"));
        assertEquals("161", ctx.getVariableAsString("_TABLE2_W"));
        assertEquals("51", ctx.getVariableAsString("_TABLE2_H"));
    }

    @Test
    public void minrowsLeavesOutSmallerTables() throws Exception {
        // The second table has only 2 rows, so it is left out and no _TABLE2 variables are set.
        ScriptingContext ctx = twoTables().run("GetTables minrows=3");
        assertEquals("1", ctx.getVariableAsString("_TABLE_COUNT"));
        assertEquals("41", ctx.getVariableAsString("_TABLE1_X"));
        assertNull(ctx.getVariableAsString("_TABLE2_X"));
    }

    @Test
    public void cmpareaLimitsTheSearchAndKeepsDesktopCoordinates() throws Exception {
        // The region starting at 550, 350 holds only the second table, and its position is still
        // given as 601, 401 on the desktop rather than relative to the region.
        ScriptingContext ctx = twoTables().run("GetTables cmparea=x:550,y:350");
        assertEquals("1", ctx.getVariableAsString("_TABLE_COUNT"));
        assertEquals("601", ctx.getVariableAsString("_TABLE1_X"));
        assertEquals("401", ctx.getVariableAsString("_TABLE1_Y"));
    }

    @Test
    public void minimumCellSizeLeavesOutTablesOfSmallerCells() throws Exception {
        // The second table's 80 pixel cells are narrower than 100, and at ch=28 its 25 pixel cells
        // fall below the limit while the first table's 29 pass. At cw=150 both tables fall below,
        // so none is found and the exit code becomes 1.
        ScriptingContext ctx = twoTables().run("GetTables cw=100");
        assertEquals("1", ctx.getVariableAsString("_TABLE_COUNT"));
        assertEquals("41", ctx.getVariableAsString("_TABLE1_X"));
        ctx = twoTables().run("GetTables ch=28");
        assertEquals("1", ctx.getVariableAsString("_TABLE_COUNT"));
        assertEquals("41", ctx.getVariableAsString("_TABLE1_X"));
        ctx = twoTables().run("GetTables cw=150");
        assertEquals("0", ctx.getVariableAsString("_TABLE_COUNT"));
        assertEquals("1", ctx.getVariableAsString("_EXIT_CODE"));
    }

    @Test
    public void ocrReadsEveryCell() throws Exception {
        // The text of a table joins cells with a tab and rows with a newline.
        ScriptingContext ctx = words().run("GetTables tocr=true");
        assertEquals("0", ctx.getVariableAsString("_EXIT_CODE"));
        assertEquals("APPLE\tPEAR\nPLUM\tLIME", ctx.getVariableAsString("_TABLE1_TEXT"));
    }

    @Test
    public void ocrInsideCmpareaReadsTheCellsOfTheDesktop() throws Exception {
        // The region from 30, 20 of 450 x 200 encloses the table, which covers 403 x 103 pixels
        // from 40, 30.
        ScriptingContext ctx = words().run("GetTables tocr=true cmparea=x:30,y:20,w:450,h:200");
        assertEquals("0", ctx.getVariableAsString("_EXIT_CODE"));
        assertEquals("APPLE\tPEAR\nPLUM\tLIME", ctx.getVariableAsString("_TABLE1_TEXT"));
    }
}
