package com.draroren.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draroren.robot.scripting.ScriptingContext;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GetCellTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A table of 3 x 2 cells of 150 x 40 pixels with a header text and an empty second row. */
    private static Desktop table() {
        return new Desktop().table(40, 30, 3, 2, 150, 40, "Jelly");
    }

    @Test
    public void setsTheCellDetails() throws Exception {
        ScriptingContext ctx = table().run("GetTables", "GetCell row=2 column=3");
        assertEquals("0", ctx.getVariableAsString("_EXIT_CODE"));
        assertEquals("343", ctx.getVariableAsString("_TABLE_CELL_X"));
        assertEquals("72", ctx.getVariableAsString("_TABLE_CELL_Y"));
        assertEquals("150", ctx.getVariableAsString("_TABLE_CELL_W"));
        assertEquals("40", ctx.getVariableAsString("_TABLE_CELL_H"));
        assertEquals("ffffff", ctx.getVariableAsString("_TABLE_CELL_COLOR"));
        assertEquals("true", ctx.getVariableAsString("_TABLE_CELL_BLANK"));
        ctx = table().run("GetTables", "GetCell");
        assertEquals("dcdcf0", ctx.getVariableAsString("_TABLE_CELL_COLOR"));
        assertEquals("false", ctx.getVariableAsString("_TABLE_CELL_BLANK"));
    }

    @Test
    public void failsWithoutACellToRead() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            ScriptingContext ctx = table().run("GetTables", "GetCell row=0");
            assertEquals("1", ctx.getVariableAsString("_EXIT_CODE"));
            assertTrue(log.toString(), log.toString().startsWith("SEVERE: Failed to retrieve cell at [0,1] of table 1"));
            ctx = table().run("GetCell");
            assertEquals("1", ctx.getVariableAsString("_EXIT_CODE"));
        } finally {
            System.setOut(out);
        }
    }

    @Test
    public void ocrRunsOnACellEmptiedSinceTheRecognition() throws Exception {
        ScriptingContext ctx = table().run("GetTables");
        // The text of the first cell goes from the screen
        Graphics g = ctx.getClient().getImage().getGraphics();
        g.setColor(Desktop.HEADER);
        g.fillRect(41, 31, 150, 40);
        ctx.getScriptManager().run("com.draroren.table.GetCell tocr=true", ctx);
        // The cell image is of one color, in which the engine may still read a word or none
        assertEquals("0", ctx.getVariableAsString("_EXIT_CODE"));
    }

    @Test
    public void ocrScalesTheCellImageByTheScaleParameter() throws Exception {
        // In debug mode the OCR writes the normalized cell image and the image passed to the engine
        String tmp = System.getProperty("java.io.tmpdir");
        // The JVM reads its temp folder once: the engine's temp files stay in the default one
        File.createTempFile("ocr", null).delete();
        System.setProperty("java.io.tmpdir", folder.getRoot().getPath());
        try {
            ScriptingContext ctx = table().run("GetTables");
            TableAnalysis.debug = true;
            ctx.getScriptManager().run("com.draroren.table.GetCell tocr=true scale=3", ctx);
            assertEquals("Jelly", ctx.getVariableAsString("_TABLE_CELL_TEXT"));
        } finally {
            TableAnalysis.debug = false;
            System.setProperty("java.io.tmpdir", tmp);
        }
        BufferedImage normalized = ImageIO.read(new File(folder.getRoot(), "cell_normalized.png"));
        BufferedImage scaled = ImageIO.read(new File(folder.getRoot(), "cell_final.png"));
        assertEquals(3 * normalized.getWidth(), scaled.getWidth());
    }
}
