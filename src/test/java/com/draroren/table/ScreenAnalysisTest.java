/*
 * Checks two parts of ScreenAnalysis: that a new source image is analyzed afresh by the next
 * retrieveHierarchy call, and how isEasternNeighbour and isSouthernNeighbour treat rectangles that
 * lie out of line.
 */
package com.draroren.table;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.Test;

public class ScreenAnalysisTest {

    /** An image of 30 x 6 pixels: grey, white and black stripes 10 pixels wide. */
    private static BufferedImage stripes() {
        // The last ten pixel stripe is left as the new image's initial black.
        BufferedImage image = new BufferedImage(30, 6, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.GRAY);
        g.fillRect(0, 0, 10, 6);
        g.setColor(Color.WHITE);
        g.fillRect(10, 0, 10, 6);
        g.dispose();
        return image;
    }

    @Test
    public void aNewSourceImageIsAnalyzedWithItsLinesWhereTheirColorRuns() {
        ScreenAnalysis analysis = new ScreenAnalysis(new BufferedImage(30, 6, BufferedImage.TYPE_INT_RGB));
        // The first run is on an all-black image. The second run has to find the white stripe in
        // the new image rather than reuse what the first run found.
        analysis.retrieveHierarchy(new Dimension(5, 5), 0, null, false);
        analysis.setSourceImage(stripes());
        analysis.retrieveHierarchy(new Dimension(5, 5), 0, null, false);
        // The white line of the first row: x, y, length
        int[] white = analysis.getHorizontalLines().getArtifacts(Color.WHITE.getRGB());
        // Only elements 2 to 4 are checked; the first two elements are not tested.
        assertArrayEquals(new int[] { 10, 0, 10 }, Arrays.copyOfRange(white, 2, 5));
    }

    @Test
    public void neighboursMayLieLowerOrFurtherRightButNotFurtherUpOrLeft() {
        Rectangle r1 = new Rectangle(0, 0, 50, 20);
        // The gap from r1's right edge at 50 to x = 52 is 2 pixels, within the tolerance of 3. A
        // rectangle starting at y = 5 counts, while one starting higher, at y = -5, does not;
        // southern neighbours follow the same rule with x.
        assertTrue(ScreenAnalysis.isEasternNeighbour(r1, new Rectangle(52, 5, 30, 20), 3));
        assertFalse(ScreenAnalysis.isEasternNeighbour(r1, new Rectangle(52, -5, 30, 20), 3));
        assertTrue(ScreenAnalysis.isSouthernNeighbour(r1, new Rectangle(5, 22, 30, 20), 3));
        assertFalse(ScreenAnalysis.isSouthernNeighbour(r1, new Rectangle(-5, 22, 30, 20), 3));
    }
}
