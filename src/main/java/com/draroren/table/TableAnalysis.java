package com.draroren.table;

import com.draroren.robot.util.DescriptionProvider;
import com.draroren.robot.util.Measurable;
import com.draroren.robot.util.Stoppable;
import com.draroren.robot.util.Utils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.SwingConstants;

/**
 * Runnable image table analyzer.
 */
class TableAnalysis implements Runnable, Stoppable, Measurable, DescriptionProvider {
    
    /** The version string of this implementation */
    final static String VERSION = "0.7";
    
    /**
     * The presence of the property alone enables debug output.
     */
    static boolean debug = System.getProperty("tablekit.debug") != null;
    private List<TableModel> tables = null;
    private BufferedImage sourceImage;
    private Dimension minCellDimensions, minTableSize;
    private int maxGridLineThickness, colorTolerance;
    private ScreenAnalysis screenAnalyzer;
    private boolean stop;
    private float progress = 0;
    private String progressDescription;
    private Point offset;
    /**
     * Static counters shared by all instances; cnt numbers the debug snapshot files.
     */
    private static int cnt = 0, hits = 0;
    private Rectangle debugRect = new Rectangle(1542,157, 98,18);
    
    public TableAnalysis(BufferedImage sourceImage, Point offset, Dimension minCellDimensions, 
                         Dimension minTableSize, int maxGridLineThickness, int colorTolerance) {
        this.sourceImage = sourceImage;
        this.minCellDimensions = minCellDimensions;
        this.minTableSize = minTableSize;
        this.maxGridLineThickness = maxGridLineThickness;
        this.colorTolerance = colorTolerance;
        this.offset = offset;
    }
    
    public TableAnalysis() {
    }
    
    /**
     * This is the runnable method called when the analysis is started as a thread.
     */
    public void run() {
        // Only the parameterized constructor sets sourceImage.
        if (sourceImage == null)
            throw new IllegalStateException("The table recognition parameters are not set - use the constructor with parameters!");
        List<TableModel> tables = recognizeTables(sourceImage, offset, minCellDimensions, minTableSize, maxGridLineThickness, colorTolerance);
        // A stopped run leaves tables unchanged by this method.
        if (!stop)
            this.tables = tables;
    }
    
    /**
     * Recognizes tables in the specified image. The image is first analyzed for
     * color rectangles, which are then grouped by their alignment into tables.
     * Tables which do not meet the minimum size are rejected and of any two
     * intersecting tables only the larger one is kept. The resulting tables are
     * sorted by their location.
     *
     * @param sourceImage The image from which the tables are recognized.
     * @param offset A parameter which, when specified, can be used for correction of rectangle coordinates (in case
     *               they were read, for example, from a client application bitmap where the image was captured by a robot)
     * @param minCellDimensions The smallest possible table cell. Indicates the noise
     *                          filter for small dots, asterisks and so on.
     * @param minTableSize The minimum number of rows and columns the recognized table has to have to be included in the result list.
     * @param maxSpacing Indicates the possible shift to align (vertically or horizontally) table
     *                   cells within a rank.
     * @param colorTolerance Indicates a possible slight shift of the color of the table grid lines.
     * @return The list of recognized tables or null if no table was found or the analysis was stopped.
     */
    public List<TableModel> recognizeTables(BufferedImage sourceImage, Point offset, Dimension minCellDimensions, Dimension minTableSize, int maxSpacing, int colorTolerance) {
        // Resets state so a reused instance starts fresh; progress is exposed through getProgress
        // while this runs.
        this.stop = false;
        this.progress = 0;
        this.tables = null;
        this.progressDescription = "Analyzing the screen layout...";
        try {
            List<ColoredRectangle> l = new ArrayList<ColoredRectangle>();
            screenAnalyzer = new ScreenAnalysis(sourceImage);
            screenAnalyzer.retrieveHierarchy(minCellDimensions, colorTolerance, l, false);
            if (isStopped())
                return null;
            this.progress = 0.05f;
            this.progressDescription = "Looking for tables...";
            TableModel table = null;
            List<TableModel> tables = null;
            if (debug)
                System.out.println("Looking for table among "+l.size()+" rectangles");
            // A float, so the ratio below is not integer division. Example: 200 rectangles with
            // 100 consumed give 0.55.
            float origCount = l.size();
            // recognizeFirstTable returns null both when no further table exists and when the
            // analysis is stopped.
            while (!stop && ((table = recognizeFirstTable(sourceImage, l, maxSpacing)) != null)) {
                boolean meetsCriteria = table.getRowCount() >= minTableSize.height
                                     && table.getColumnCount() >= minTableSize.width;
                // Consumed rectangles are removed so the next round searches the rest. Rejected
                // tables consume their rectangles too.
                l.removeAll(table.getCellRectangles());
                this.progress = Math.min(0.99f, (origCount-l.size())/origCount+0.05f);
                if (meetsCriteria) {
                    if (tables == null)
                        tables = new ArrayList<TableModel>();
                    tables.add(table);
                    if (debug)
                        System.out.println("Table with "+table.getCellCount()+" cells recognized");
                } else {
                    if (debug)
                        System.out.println("Rejected the table because it does not meet the minimum size of "+minTableSize.height+" rows and "+minTableSize.width+" columns.");
                }
            }
            // When a 1x1 table is allowed, every leftover rectangle becomes its own one-cell
            // table.
            if (minTableSize.height <= 1 && minTableSize.width <= 1 && l.size() > 0) {
                // Add all remaining objects as tables of 1 cell
                if (tables == null)
                    tables = new ArrayList<TableModel>();
                Cell cell;
                Cell[][] cells;
                for (ColoredRectangle cr : l) {
                    cell = new Cell(cr);
                    cells = new Cell[][] {new Cell[] {cell}};
                    tables.add(new TableModel(cells));
                }
            }
            
            // Of any two intersecting tables remove the one with fewer cells
            if (tables != null && tables.size() > 1) {
                boolean changed;
                do {
                    changed = false;
                    int size = tables.size();
                    TableModel tm, tm2;
                    // Each removal shifts the indices, so the scan restarts until a full pass
                    // finds no intersection.
                    loop:for (int i=0; i<size; i++) {
                        tm = tables.get(i);
                        for (int j=i+1; j<size; j++) {
                            tm2 = tables.get(j);
                            if (tm.getBounds().intersects(tm2.getBounds())) {
                                // The table with fewer cells is dropped. Equal counts fall back to
                                // bounding-box area, and on a full tie the earlier table is
                                // dropped.
                                int cnt1 = tm.getCellCount(true);
                                int cnt2 = tm2.getCellCount(true);
                                if (cnt1 == cnt2) {
                                    cnt1 = tm.getBounds().width * tm.getBounds().height;
                                    cnt2 = tm2.getBounds().width * tm2.getBounds().height;
                                }
                                tm = cnt1 > cnt2 ? tm2 : tm;
                                tables.remove(tm);
                                changed = true;
                                break loop;
                            }
                        }
                    }
                } while (changed);
            }

            // sort tables by location
            if (!stop && tables != null && !tables.isEmpty()) {
                // Sorts the bounds, then maps them back by equality. No two remaining tables
                // intersect, so each non-empty bounds value matches exactly one table.
                List<Rectangle> bounds = new ArrayList<Rectangle>();
                for (TableModel tm : tables) {
                    bounds.add(tm.getBounds());
                }
                Collections.sort(bounds, new RectangleComparator(RectangleComparator.READING_ORDER));
                // Sort tables
                List<TableModel> sorted = new ArrayList<TableModel>(tables.size()+1);
                for (Rectangle r : bounds) {
                    for (TableModel tm : tables) {
                        if (r.equals(tm.getBounds()))
                            sorted.add(tm);
                    }
                }
                tables = sorted;
            }

            // The offset is applied last, so the overlap checks and sorting use image coordinates.
            // A stopped run publishes no tables.
            this.tables = null;            
            if (!stop) {
                if (tables != null && offset != null && (offset.x != 0 || offset.y != 0)) {
                    for (TableModel tm : tables) {
                        tm.applyOffset(offset.x, offset.y);
                    }
                }
                this.tables = tables;
            }
        } finally {
            // Marks progress complete even on a stop, an early return or an exception.
            this.progress = 1;
            this.progressDescription = "Done!";
        }
        return this.tables;
    }
    
    /**
     * Scans the rectangles whether they create a table - if so, 
     * the table is created and returned.
     */
    private TableModel recognizeFirstTable(BufferedImage sourceImage, List<ColoredRectangle> rects, int maxSpan) {
        ColoredRectangle cr, cr2;
        List<ColoredRectangle> candidates = new ArrayList<ColoredRectangle>();
        List<ColoredRectangle> temp = new ArrayList<ColoredRectangle>();
        int count = rects.size();
        if (count > 0) {
            for (int i=0; i<count; i++) {
                cr = rects.get(i);
                candidates.clear();
                candidates.add(cr);
                // Seeds a group with rectangle i and every later rectangle aligned with it; a
                // non-negative isAligned code counts as aligned.
                for (int j=i+1; j<count; j++) {
                    cr2 = rects.get(j);
                    if (ScreenAnalysis.isAligned(cr, cr2, maxSpan) >= 0 && !candidates.contains(cr2))
                        candidates.add(cr2);
                }
                if (candidates.size() > 1 && !stop) {
                    temp.clear();
                    // Only rectangles from i onward are considered; earlier ones already failed as
                    // seeds.
                    temp.addAll(rects.subList(i, rects.size()));
                    temp.removeAll(candidates);
                    // Go through the candidates and add aligned rects from the 
                    // remaining ones to the candidate list in order to build
                    // a table in the next step.
                    for (int k=1; k<candidates.size(); k++) {
                        cr = candidates.get(k);
                        for (int l=0; l<temp.size(); l++) {
                            cr2 = temp.get(l);
                            if (ScreenAnalysis.isAligned(cr, cr2, maxSpan) >= 0 && !candidates.contains(cr2))
                                candidates.add(cr2);
                        }
                        temp.removeAll(candidates);
                    }
                    // An IllegalArgumentException means the group forms no table, and the next
                    // seed is tried. Other exceptions are printed and also move on.
                    try {
                        return createTable(sourceImage, candidates, maxSpan);
                    } catch (IllegalArgumentException ile) {
                        
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Null when no seed yields a table.
        return null;
    }
    
    /**
     * Creates a table model from a list of related rectangles. Overlapping rectangles
     * and rectangles without neighbours are removed first, then the remaining ones
     * are organized into a grid and the blank cells are identified.
     *
     * @param img The screenshot image that is to be analyzed
     * @param cellCandidates A list of rectangles which might form a table
     * @param maxSpan The maximum distance between neighbouring rectangles
     * @return The table model or null if the analysis was stopped
     * @throws IllegalArgumentException if the rectangles do not form a table
     */
    private TableModel createTable(BufferedImage img, List<ColoredRectangle> cellCandidates, int maxSpan) throws IllegalArgumentException {
        // Works on a copy, so the caller's list is left as it was.
        List<ColoredRectangle> l = new ArrayList<ColoredRectangle>(cellCandidates);
        
        removeAllOverlaps(l);
        // filterByNeighbourhood removes the first element, so the list must not be empty here.
        filterByNeighbourhood(l, maxSpan);
        
        // A single rectangle is not a table.
        if (l.size() <= 1)
            throw new IllegalArgumentException(); // does not form a table
        List<ColoredRectangle> out = new ArrayList<ColoredRectangle>();
        Cell[][] cells;
        if (debug) {
            // The debug snapshot file is named after the static counter, which all instances
            // share.
            String file = System.getProperty("java.io.tmpdir")+File.separator+cnt+".png";
            drawToImage(img, l, Color.RED, file);
            cnt++;
            ColoredRectangle r = l.get(0);
            System.out.println("Going to recognize tables out of "+l.size()+" rectangles (primary=["+r.x+","+r.y+","+r.width+","+r.height+"], situation written to "+file);
        }
        if (stop)
            return null;
        cells = recognizeGrid(img, l, maxSpan, out, true);
        if (cells == null)
            throw new IllegalArgumentException(); // does not form a table
        
        // Recognize blank cells
        if (img != null && !stop)
            recognizeBlankCells(img, cells);
        
        return new TableModel(cells);
    }
    
    /**
     * Recognize a grid pattern out of the specified list of color rectangles.
     * If the return array is not null, the specififed <code>out</code> list will
     * contain all the <i>rectangles</i> from which the looked for grid is built.
     * 
     * @param img The screenshot image from which the rectangles were identified
     * @param cellCandidates The cell rectangles which are to be aligned to a grid
     * @param maxSpan The maximum space between 2 neighbourhood lines in <code>cellCandidates</code>
     *                list which would be considered as a relation - the opposite would be a hole
     * @param out A list which will additionally hold all the rectangles identified from the image to build the returned table.
     *            Used to identify blank cells as well
     * @param recurse Currently not used.
     * @return The table of colored rectangles or null if the table cannot be created
     */
    private Cell[][] recognizeGrid(BufferedImage img, List<ColoredRectangle> cellCandidates, int maxSpan, List<ColoredRectangle> out, boolean recurse) {
        // A one-element array used as an out parameter to receive the box grid from the inner
        // recognizeGrid.
        Rectangle[][][] grid = new Rectangle[1][][];
        Cell[][] cells = recognizeGrid(cellCandidates, out, maxSpan, false, grid);
        if (stop || cells == null)
            return null;
        // Reconstructed rectangles are merged into the candidates and the grid is rebuilt, so they
        // take part in line detection.
        List<ColoredRectangle> fixed = reconstructMissingCells(cells, grid[0]);
        if (fixed != null && !fixed.isEmpty()) {
            cellCandidates.addAll(fixed);
            removeAllOverlaps(cellCandidates);
            cells = recognizeGrid(cellCandidates, out, maxSpan, false, grid);
            if (stop || cells == null)
                return null;
        }
        // Get best match
        int rowCnt = cells.length;
        int columnCnt = cells[0].length;
        int bestWeight = 0, bestRight = 0, bestLeft = 0, bestBottom = 0, bestTop = 0;
        Cell[][] rows = new Cell[2][];
        Cell[] cols = new Cell[2];
        Cell[] row;
        Cell cell;
        int[][] heur = new int[rowCnt][columnCnt];
        
        // Initialize heuristics matrix
        List<Cell> cache = new ArrayList<Cell>();
        // Weight 1 goes to each distinct, non-reconstructed cell at the first slot where it
        // appears. Spanned slots and reconstructed cells add nothing, so a sub-grid's sum counts
        // real rectangles.
        for (int i=0; i<rowCnt && !stop; i++) {
            for (int j=0; j<columnCnt; j++) {
                cell = cells[i][j];
                if (cell != null && !cache.contains(cell) && !cell.getRectangle().reconstructed) {
                    cache.add(cell);
                    heur[i][j] = 1;
                }
            }
        }
        if (debug) {
            System.out.println("Heuristics matrix: ");
            printTable(cells, null, heur);
        }
        if (stop)
            return null;
        
        Rectangle r;
        // Exhaustive search over every sub-grid, with bottom and right bounds descending. Only a
        // strictly higher weight replaces the best, so among equal weights the first one found
        // stays.
        for (int topRow=0; topRow<rowCnt; topRow++) {
            for (int bottomRow=rowCnt-1; bottomRow>=topRow; bottomRow--) {
                for (int leftColumn=0; leftColumn<columnCnt; leftColumn++) {
                    for (int rightColumn=columnCnt-1; rightColumn>=leftColumn; rightColumn--) {
                        if (stop)
                            return null;
                        int weight = 0;
                        for (int i=topRow; i<=bottomRow; i++) {
                            for (int j=leftColumn; j<=rightColumn; j++) {
                                weight += heur[i][j];
                            }
                        }
                        if (weight > bestWeight) {
                            // Check if the rows have holes within and create "right" tables only
                            boolean skip = false;
                            
                            rows[0] = cells[topRow];
                            rows[1] = cells[bottomRow];
                            
                            // Checks the top and bottom rows of the candidate. The top row may
                            // have no empty slot. The bottom row may have empty slots only away
                            // from its first and last column. Spanning cells must meet the limits
                            // below.
                            rowCheck:for (int j=0; j<rows.length && !skip; j++) {
                                row = rows[j];
                                for (int i=leftColumn; row != null && i<=rightColumn; i++) {
                                    cell = row[i];
                                    if (cell == null) {
                                        if (j == 0 || // first row
                                            i == leftColumn || i == rightColumn) // is Column
                                        {
                                            skip = true;
                                            break rowCheck;
                                        }
                                    } else {
                                        int colSpan = cell.getColspan();
                                        int colIndex = cell.getColumnIndex();
                                        // A spanning cell is accepted only if it starts at or
                                        // right of leftColumn and its last column,
                                        // colIndex+colSpan-1, does not exceed rightColumn.
                                        if (colSpan > 1 && (colIndex < leftColumn || colIndex+colSpan-1 > rightColumn)) {
                                            skip = true;
                                            break rowCheck;
                                        }
                                        // A bottom-row cell spanning the full width,
                                        // rightColumn-leftColumn+1, rejects the sub-grid.
                                        if (j==1 && colSpan > 1 && colSpan == rightColumn-leftColumn+1) {
                                            skip = true;
                                            break rowCheck;
                                        }
                                        int rowSpan = cell.getRowspan();
                                        if (rowSpan > 1) {
                                            int rowIndex = cell.getRowIndex();
                                            if (rowIndex < topRow || rowIndex+rowSpan-1 > bottomRow) {
                                                skip = true;
                                                break rowCheck;
                                            }
                                        }
                                    }
                                }
                            }
                            
                            if (!skip) {
                                // Inner rows must have a cell in both border columns, under the
                                // same span limits.
                                for (int i=topRow+1; i<bottomRow; i++) {
                                    row = cells[i];
                                    cols[0] = row[leftColumn];
                                    cols[1] = row[rightColumn];
                                    for (int j=0; j<2 && !skip; j++) {
                                        cell = cols[j];
                                        if (cell == null) {
                                            // Existence criteria required
                                            skip = true;
                                            break;
                                        } else {
                                            int colSpan = cell.getColspan();
                                            if (colSpan > 1) {
                                                int colIndex = cell.getColumnIndex();
                                                if (colIndex < leftColumn || colIndex+colSpan-1 > rightColumn) {
                                                    skip = true;
                                                    break;
                                                }
                                            }
                                            int rowSpan = cell.getRowspan();
                                            if (rowSpan > 1) {
                                                int rowIndex = cell.getRowIndex();
                                                if (rowIndex < topRow || rowIndex+rowSpan-1 > bottomRow) {
                                                    skip = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                if (!skip) {
                                    bestWeight = weight;
                                    bestTop = topRow;
                                    bestBottom = bottomRow;
                                    bestLeft = leftColumn;
                                    bestRight = rightColumn;
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // Try to reconstruct any missing cells in the table
        reconstructInnerMissingCells(img, cells, grid[0]);
        
        if (debug)
            printTable(cells);
        if (stop)
            return null;
        
        // The best sub-grid in row/column units. If nothing was ever accepted, it stays the single
        // slot [0,0].
        r = new Rectangle(bestLeft, bestTop, bestRight-bestLeft+1, bestBottom-bestTop+1);
        if (bestLeft > 0 ||
            bestTop > 0 ||
            r.width < cells[0].length ||
            r.height < cells.length)
        {
            if (debug) {
                System.out.println("Best match: "+bestWeight+" cells at ["+r.x+","+r.y+","+r.width+","+r.height+"]");
                printTable(cells, r);
                System.out.println("After cropping: ");
            }
            // Remove all outer cells to be analyzed next and extract it (with no recursion)
            out.clear();
            getRects(cells, r, out, true);
            // The nested call crops again if its own best match is smaller than its grid.
            cells = recognizeGrid(img, out, maxSpan, out, false);
            if (debug && cells != null)
                printTable(cells);
        } else if (debug) {
            System.out.println("Table is OK (no filter applied)");
        }
        return cells;
    }

    /**
     * Iterate the table and try to reconstruct missing cells. A missing cell is in this case one which does not have any rectangle
     * while all the existing cells in its row or column share a single color and the cell's bounding box contains
     * both a vertical and a horizontal line of that color.
     */
    private List<ColoredRectangle> reconstructMissingCells(Cell[][] cells, Rectangle[][] grid) {
        // Shared by both suggestCellColor calls. The row call fills y and height, the column call
        // fills x and width. Here width and height hold the right and bottom edge coordinates, not
        // sizes.
        Rectangle coords = new Rectangle();
        List<ColoredRectangle> l = null;
        // With a rate of 0, any row or column whose non-null cells agree on one color supplies
        // that color.
        float cutOffRate = 0;
        for (int i=0; i<cells.length; i++) {
            Cell[] row = cells[i];
            for (int j=0; j<row.length; j++) {
                Cell cell = row[j];
                if (cell == null) {
                    Integer rowColor = suggestCellColor(cells, i, true, coords, cutOffRate);
                    Integer columnColor = suggestCellColor(cells, j, false, coords, cutOffRate);
                    if (rowColor != null || columnColor != null) {
                        boolean skip = true;
                        // The row color wins when both are known.
                        int color = rowColor == null ? columnColor.intValue() : rowColor.intValue();
                        // The width and height fields hold edge coordinates, so subtracting the
                        // origin turns them back into sizes. Example: cells spanning x 40..59 and
                        // 80..99 give x=40 and a width field of 100, so a width of 60.
                        ColoredRectangle r = new ColoredRectangle(coords.x, coords.y, coords.width-coords.x, 
                                                                  coords.height-coords.y, color);
                        // The artifact array is read as a count at index 1 followed by (x, y,
                        // length) triples from index 2. A vertical line is tested as a
                        // 1-pixel-wide strip of that length. Example: a count of 2 visits indices
                        // 2 and 5.
                        int[] lines = screenAnalyzer.getVerticalLines().getArtifacts(r.color);
                        if (lines != null) {
                            int max = 2+(lines[1]*3);
                            for (int k=2; k<max; k+=3) {
                                if (r.contains(lines[k], lines[k+1], 1, lines[k+2])) {
                                    skip = false;
                                    break;
                                }
                            }
                        }
                        // A vertical and a horizontal line of the color must both lie inside the
                        // box; if either is missing, the slot stays empty.
                        if (!skip) {
                            skip = true;
                            lines = screenAnalyzer.getHorizontalLines().getArtifacts(r.color);
                            if (lines != null) {
                                int max = 2+(lines[1]*3);
                                for (int k=2; k<max; k+=3) {
                                    if (r.contains(lines[k], lines[k+1], lines[k+2], 1)) {
                                        skip = false;
                                        break;
                                    }
                                }
                            }
                            if (!skip) {
                                if (debug)
                                    System.out.println("Reconstructor match at ["+i+","+j+"]");
                                cell = new Cell(r);
                                cell.setRowAndColumn(i, j);
                                // The flag keeps the cell out of the weight matrix in
                                // recognizeGrid and lets getRects exclude it when cropping.
                                r.reconstructed = true;
                                row[j] = cell;
                                if (l == null)
                                    l = new ArrayList<ColoredRectangle>();
                                l.add(r);
                            }
                        }
                    }
                }
            }
        }
        // Returns null when nothing was reconstructed. Reconstructed cells are also written into
        // cells in place.
        return l;
    }
        
    /**
     * Iterate the table and try to reconstruct missing cells in the inner area.
     */
    private void reconstructInnerMissingCells(BufferedImage img, Cell[][] cells, Rectangle[][] grid) {
        // Only interior slots are filled; the first and last row and column are left as found.
        for (int i=1; i<cells.length-1; i++) {
            Cell[] row = cells[i];
            for (int j=1; j<row.length-1; j++) {
                Cell cell = row[j];
                if (cell == null) {
                    if (debug)
                        System.out.println("Reconstructing INNER cell at ["+i+","+j+"]");
                    // Takes the box bounds from the grid with color 0. If pixel sampling fails,
                    // the color stays 0.
                    ColoredRectangle cr = new ColoredRectangle(grid[i][j], 0);
                    cell = new Cell(cr);
                    cell.setRowAndColumn(i, j);
                    row[j] = cell;
                    // Identify the most common color of the box pixels as the cell color
                    int[] pixels = null;
                    // Samples at most a 10x10 patch at the box's top-left corner.
                    Rectangle r = new Rectangle(cr.x, cr.y, Math.min(10, cr.width), Math.min(10, cr.height));
                    try {
                        pixels = Utils.getPixels(img, r);
                        // Sorting groups equal colors into runs, so the most frequent color is
                        // found in one pass. Example: A,A,B,B,B picks B with a count of 3.
                        Arrays.sort(pixels);
                        int color = pixels[0];
                        int bestColor = color;
                        int temp;
                        int cnt=1, maxCnt=1;
                        int len = pixels.length;
                        int last = len-1;
                        for (int index=1; index<len; index++) {
                            temp = pixels[index];
                            if (temp == color) {
                                cnt++;
                                // At the last index a continuing run still needs its count
                                // compared, so it falls through instead of continuing.
                                if (index < last)
                                    continue;
                            }
                            if (cnt > maxCnt) {
                                maxCnt = cnt;
                                bestColor = color;
                            }
                            color = temp;
                            cnt = 1;
                        }
                        cr.color = bestColor;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }
    
    /**
     * Iterate the specified column/row of a table and suggest a color for a
     * (possibly missing) cell based on the frequency of the same color at the same
     * neighbourhood. <code>cutOffRate</code> determines the border (0-1) - if less than <code>cutOffRate*cells.length</code>
     * cells in the specified column or row is not <code>null</code>, then this cell is not considered and <code>null</code>
     * is returned.
     */
    private Integer suggestCellColor(Cell[][] cells, int index, boolean horizontal, Rectangle rect, float cutOffRate) {
        // Row mode walks the columns of row index; column mode walks the rows of column index.
        int max = horizontal ? cells[0].length : cells.length;
        Integer color = null;
        if (horizontal) {
            // MAX_VALUE and 0 seed the min search for the top or left edge and the max search for
            // the bottom or right edge.
            rect.y = Integer.MAX_VALUE;
            rect.height = 0;
        } else {
            rect.x = Integer.MAX_VALUE;
            rect.width = 0;
        }
        int cnt = 0;
        for (int k=0; k<max; k++) {
            Cell temp = horizontal ? cells[index][k] : cells[k][index];
            if (temp != null) {
                cnt++;
                ColoredRectangle r = temp.getRectangle();
                if (horizontal) {
                    rect.y = Math.min(r.y, rect.y);
                    // Receives the bottom edge coordinate, not a size; width below likewise
                    // receives the right edge.
                    rect.height = Math.max(r.y+r.height, rect.height);
                } else {
                    rect.x = Math.min(r.x, rect.x);
                    rect.width = Math.max(r.x+r.width, rect.width);
                }
                if (color == null)
                    color = r.color;
                else if (color.intValue() != r.color) {
                    return null;
                }
            }
        }
        // The fraction of non-null cells: 3 of 4 gives 0.75, which is dropped only when below
        // cutOffRate.
        if ((float)cnt/max < cutOffRate)
            color = null;
        return color;
    }
    
    /**
     * Recognizes blank cells in the specified table of cells.
     * It takes the table and parameter structure, analyzes the cells one by one
     * and takes care for the <code>isBlank</code> attribute of the <code>Cell</code>
     * instances.
     */
    void recognizeBlankCells(BufferedImage img, Cell[][] cells) {
        int width = img.getWidth();
        int[] pixels = Utils.getPixels(img, new Rectangle(img.getWidth(), img.getHeight()));

        // Reset the blank attribute
        for (Cell[] row : cells) {
            for (Cell cell : row) {
                if (cell != null)
                    cell.setBlank(null);
            }
        }
        // Check each cell individually and set appropriate value...
        for (Cell[] row : cells) {
            for (Cell cell : row) {
                if (cell != null && cell.isBlank() == null) {
                    // A cell counts as blank when its rectangle is solid in the full-image pixel
                    // array.
                    boolean solid = ScreenAnalysis.isSolid(pixels, width, cell.getRectangle(), null);
                    cell.setBlank(solid);
                }
            }
        }
    }
    
    private final List<ColoredRectangle> neighborFilterList = new ArrayList<ColoredRectangle>();
    /**
     * Filters out rectangles which do not have any neighbours from the specified list.
     */
    private void filterByNeighbourhood(List<ColoredRectangle> candidates, int maxGridLineWidth) {
        // A shared field list, so concurrent calls on one instance would share it.
        List<ColoredRectangle> l = neighborFilterList;
        l.clear();
        // The first candidate anchors the kept group. Only rectangles linked to it through chains
        // of neighbours survive.
        l.add(candidates.remove(0));
        boolean change;
        do {
            change = false;
            for (int i=0; i<l.size(); i++) {
                ColoredRectangle cr = l.get(i);
                for (int j=0; j<candidates.size(); j++) {
                    ColoredRectangle cr2 = candidates.get(j);
                    if (areNeighbours(cr, cr2, maxGridLineWidth, null)) {
                        // Removing at j shifts the next element into j, which this pass skips. The
                        // do-while repeats until a pass adds nothing, so skipped elements are
                        // picked up later.
                        l.add(candidates.remove(j));
                        change = true;
                    }
                }
            }
        } while (change);
        candidates.clear();
        candidates.addAll(l);
        l.clear();
    }
    
    /**
     * Removes any overlaping rectangles from the specified array. The largest rectangle is kept where any
     * smaller one is included is removed. If the 2 rectangles only partially overlap, the latter one
     * replaces the former one in the list.
     */
    private void removeAllOverlaps(List<ColoredRectangle> candidates) {
        for (int i=0; i<candidates.size(); i++) {
            ColoredRectangle cr = candidates.get(i);
            for (int j=i+1; j<candidates.size(); j++) {
                ColoredRectangle cr2 = candidates.get(j);
                if (cr.intersects(cr2)) {
                    if (cr.contains(cr2)) {
                        // j steps back so the element shifted into j is still checked.
                        candidates.remove(j);
                        j--;
                    } else if (cr2.contains(cr)) {
                        // cr2 moves to i, leaving no copy at j, and is compared from i+1 on.
                        candidates.set(i, candidates.remove(j));
                        cr = cr2;
                        j = i;
                    } else {
                        candidates.set(i, cr2);
                    }
                }
            }
        }
    }
    
    private boolean areNeighbours(Rectangle r1, Rectangle r2, int maxDistance, Integer direction) {
        int span = Integer.MAX_VALUE;
        int position = ScreenAnalysis.isAligned(r1, r2, maxDistance);
        // Rectangles aligned at the top or bottom are treated as horizontal neighbours and those
        // aligned at the left or right as vertical. Any other code leaves span at MAX_VALUE and
        // yields false.
        switch (position) {
            // Horizontal neighbours
            case SwingConstants.NORTH:
            case SwingConstants.SOUTH:
                // direction VERTICAL excludes horizontal pairs, HORIZONTAL excludes vertical ones,
                // null allows both.
                if (direction != null && direction.intValue() == SwingConstants.VERTICAL)
                    return false;
                // span is the pixel gap between the facing edges: x=10 with width 20 against x=32
                // gives 2. Overlapping rectangles give a negative span and fail.
                if (r1.x < r2.x)
                    span = r2.x-r1.x-r1.width;
                else
                    span = r1.x-r2.x-r2.width;
                break;
            // Vertical neighbours
            case SwingConstants.EAST:
            case SwingConstants.WEST:
                if (direction != null && direction.intValue() == SwingConstants.HORIZONTAL)
                    return false;
                if (r1.y < r2.y)
                    span = r2.y-r1.y-r1.height;
                else
                    span = r1.y-r2.y-r2.height;
                break;
        }
        return (span >= 0 && span <= maxDistance);
    }
    
    static Rectangle getBounds(List<? extends Shape> row) {
        // Null for an empty list.
        Rectangle bounds = null;
        for (Shape ct : row) {
            if (bounds == null)
                bounds = new Rectangle(ct.getBounds());
            else
                bounds = bounds.union(ct.getBounds());
        }
        return bounds;
    }
    
    /**
     * Recognize a grid pattern out of the specified list of color rectangles.
     * If the return array is not null, the specififed <code>matchingRects</code> list will
     * contain all the <i>rectangles</i> from which the looked for grid is built.
     *
     */
    private Cell[][] recognizeGrid(List<ColoredRectangle> l, List<ColoredRectangle> matchingRects, int maxGap, boolean exitOnSparse, Rectangle[][][] gridRects) throws IllegalArgumentException {
        Rectangle[][] rects = getCells(l, maxGap); 
        if (rects == null)
            throw new IllegalArgumentException("The argument list of rectangles is not organized in a grid!");
        Cell[][] cells = new Cell[rects.length][rects[0].length];
        ColoredRectangle cr;
        Cell cell;
        Rectangle r;
        int startIndex = 0;
        int topLine = 0;
        // Maps each rectangle to its Cell, so a rectangle intersecting several boxes becomes one
        // spanning cell.
        Map<Rectangle,Cell> cache = rectToCellCache;
        cache.clear();
        boolean canSkip, ok;
        int len = l.size();
        for (int ri=0; ri<cells.length; ri++) {
            Rectangle[] row = rects[ri];
            topLine = row[0].y;
            canSkip = true;
            for (int ci=0; ci<row.length; ci++) {
                r = row[ci];
                ok = false;
                for (int i=startIndex; i<len; i++) {
                    cr = l.get(i);
                    // Rectangles ending above the row's top line are skipped by advancing
                    // startIndex, so later rows never revisit them.
                    if (canSkip && cr.y+cr.height < topLine) {
                        startIndex++;
                        continue;
                    }
                    canSkip = false;
                    // The first intersecting rectangle in list order takes the box.
                    if (cr.intersects(r)) {
                        if (cache.containsKey(cr)) {
                            cell = cache.get(cr);
                            // A span is the distance from the slot where the cell was first
                            // placed, plus one. First seen at [2,1] and again at [3,2], a cell
                            // gets rowspan 2 and colspan 2.
                            cell.setRowspan(Math.abs(ri-cell.getRowIndex())+1);
                            cell.setColspan(Math.abs(ci-cell.getColumnIndex())+1);
                        } else {
                            cell = new Cell(cr);
                            cell.setRowAndColumn(ri, ci);
                            cache.put(cr, cell);
                            if (matchingRects != null)
                                matchingRects.add(cr);
                        }
                        cells[ri][ci] = cell;
                        break;
                    }
                }
                if (!ok && exitOnSparse) {
                    cache.clear();
                    return null;
                }
            }
        }
        if (gridRects != null && gridRects.length > 0)
            gridRects[0] = rects;
        // Cleared on both exits, so no Cell is held between calls.
        cache.clear();
        return cells;
    }
    private final Map<Rectangle,Cell> rectToCellCache = new HashMap<Rectangle,Cell>(300);
    
    private final List<Integer> rowList = new ArrayList<Integer>(100);
    private final List<Integer> columnList = new ArrayList<Integer>(100);
    
    /**
     * Returns an amorphic "boxes" represented by the rectangles. Analyzes
     * locations of lines representing a rectangle in the grid and creates a
     * array of rectangles representing all [possibly non connected] "boxes"
     * between lines.
     */
    private Rectangle[][] getCells(List<ColoredRectangle> l, int maxGap) {
        // Rows and columns use separate lists because the row result must stay intact while the
        // columns are computed.
        rowList.clear();
        List<Integer> rows = getGridRows(l, rowList, maxGap);
        // Fewer than two lines cannot bound a single box.
        if (rows == null || rows.size() < 2)
            return null;
        
        columnList.clear();
        List<Integer> columns = getGridColumns(l, columnList, maxGap);
        
        if (columns == null || columns.size() < 2)
            return null;
        
        int x, y, width, height;
        // n lines give n-1 boxes along each axis.
        Rectangle[][] rects = new Rectangle[rows.size()-1][columns.size()-1];
        for (int row=0; row<rows.size()-1; row++) {
            // Each box lies strictly between two consecutive grid lines: lines at 9 and 30 give
            // y=10 and height 20, i.e. pixels 10..29.
            y = rows.get(row)+1;
            height = rows.get(row+1)-y;
            for (int column=0; column<columns.size()-1; column++) {
                x = columns.get(column)+1;
                width = columns.get(column+1)-x;
                rects[row][column] = new Rectangle(x, y, width, height);
                if (rects[row][column].isEmpty()) 
                    System.err.println("getCells(): rect empty - suspicious columns of "+Arrays.toString(columns.toArray()));
            }
        }
        return rects;
    }
    
    /**
     * Get the position of all the horziontal grid line cuts for the specified 
     * array of rectangles.
     *
     */
    private List<Integer> getGridRows(List<ColoredRectangle> l, List<Integer> results, int maxGap) {
        int y;
        long ly;
        // gridMap is shared with getGridColumns. Its content is fully consumed by getGridLines
        // before this method returns.
        Map<Number,Integer> pts = gridMap;
        pts.clear();
        for (ColoredRectangle r : l) {
            // The int y autoboxes to an Integer key, marking a start edge.
            y = r.y;
            if (!pts.containsKey(y))
                pts.put(y, 1);
            else
                pts.put(y, pts.get(y)+1);
            // ly is a long, so the end edge is stored as a Long key, distinct from an Integer key
            // of the same value; getGridLines relies on that type. Example: y=10 with height 20
            // adds Integer 10 and Long 29.
            ly = r.y+r.height-1;
            if (!pts.containsKey(ly))
                pts.put(ly, 1);
            else
                pts.put(ly, pts.get(ly)+1);
        }
        return getGridLines(pts, results, maxGap);
    }
    
    /**
     * Get the position of all the vertical grid line cuts for the specified 
     * array of rectangles.
     *
     */
    private List<Integer> getGridColumns(List<ColoredRectangle> l, List<Integer> results, int maxGap) {
        int x;
        long lx;
        Map<Number,Integer> pts = gridMap;
        pts.clear();
        for (ColoredRectangle r : l) {
            x = r.x;
            if (!pts.containsKey(x))
                pts.put(x, 1);
            else
                pts.put(x, pts.get(x)+1);
            // A long value, so the right edge becomes a Long key; see getGridRows.
            lx = r.x+r.width-1;
            if (!pts.containsKey(lx))
                pts.put(lx, 1);
            else
                pts.put(lx, pts.get(lx)+1);
        }
        return getGridLines(pts, results, maxGap);
    }
    private final Map<Number,Integer> gridMap = new HashMap<Number,Integer>();
    
    private final List<Number> gridLineList = new ArrayList<Number>(100);    
    private List<Integer> getGridLines(Map<Number,Integer> map, List<Integer> results, int maxGap) {
        int i=0;
        List<Number> pts = gridLineList;
        pts.clear();
        // Keys typed Integer mark the first pixel of a rectangle (its top or left edge) and keys
        // typed Long mark its last pixel. After sorting by value, the type alone tells a start
        // edge from an end edge.
        pts.addAll(map.keySet());
        Collections.sort(pts, new NumberComparator());
        Number prev = null, ln; 
        // Wherever two neighbouring values are more than maxGap apart, this pass inserts synthetic
        // edges into the gap. The loop then meets the original element again, and that compares as
        // a zero gap.
        for (i=0; i<pts.size(); i++) {
            ln = pts.get(i);
            if (prev != null) {
                if (ln instanceof Long && prev instanceof Long) {
                    if (ln.intValue()-prev.intValue() > maxGap) {
                        prev = Integer.valueOf(prev.intValue()+1);
                        pts.add(i, prev);
                    }
                } else if (ln instanceof Integer && prev instanceof Integer) {
                    if (ln.intValue()-prev.intValue() > maxGap) {
                        prev = Long.valueOf(prev.intValue()-1);
                        pts.add(i, prev);
                    }
                } else if (ln instanceof Integer && prev instanceof Long) {
                    if (ln.intValue()-prev.intValue() > maxGap) {
                        prev = Integer.valueOf(prev.intValue()+1);
                        pts.add(i, prev);
                        prev = Long.valueOf(ln.intValue()-1);
                        pts.add(i, prev);
                    }
                }
            }
            prev = ln;
        }
        if (results == null)
            results = new ArrayList<Integer>();
        int lastAdded = -1;
        i=0;
        int len=pts.size();
        Number n=null;
        // Each round skips a run of end edges and places a grid line one pixel before the start
        // edge that follows. It then skips the run of start edges. A line within maxGap of the
        // previous one is dropped. Example: rectangles spanning 10..29 and 31..50 with maxGap 3
        // give the lines 9, 30 and 49.
        while (true) {
            while (i < len && ((n=pts.get(i)) instanceof Long)) {
                i++;
            }
            // After the last run, n still holds the last element read, so the final end edge also
            // yields a line at its value minus one.
            if (n != null) {
                int candidate = n.intValue()-1;
                if (lastAdded < 0 || candidate-lastAdded > maxGap) {
                    lastAdded = candidate;
                    results.add(lastAdded);
                }
            }
            while (i<len && ((n=pts.get(i)) instanceof Integer)) {
                i++;
            }
            if (i >= pts.size())
                break;
        }
        return results;
    }

    static void printTable(Cell[][] table) {
        printTable(table, null);
    }
    
    static void printTable(Cell[][] table, Rectangle rect) {
        printTable(table, rect, null);
    }
    
    static void printTable(Cell[][] table, Rectangle rect, int[][] heur) {
        if (table == null) {
            System.out.println("printTable(): the argument table is null");
            return;
        }
        StringBuilder b = new StringBuilder();
        StringBuilder u = new StringBuilder();
        int startRow = 0;
        int startCol = 0;
        int width = table[0].length;
        int height = table.length;
        if (rect != null) {
            startRow = rect.y;
            startCol = rect.x;
            width = rect.width;
            height = rect.height;
        }
        int row = 0;
        Cell cell, ca[];
        for (row=startRow; row<startRow+height; row++) {
            ca = table[row];
            if (b.length() == 0) {
                b.append("Table with ").append(table.length).append(" rows and ");
                b.append(ca.length).append(" columns\n");
                b.append("     ");
                u.append("     ");
                for (int i=startCol; i<startCol+width; i++) {
                    b.append("  #").append(i);
                    if (i < 10)
                        b.append(" ");
                    b.append("  ");
                    u.append("_______");
                }
                b.append('\n');
                b.append(u).append('\n');
            }
            b.append("#").append(row);
            if (row<10)
                b.append(" ");
            b.append(" |");
            u.replace(0, u.length(), "");
            for (int col2=startCol; col2<startCol+width; col2++) {
                cell = ca[col2];
                if (cell != null) {
                    if (heur != null) {
                        b.append("  ").append(heur[row][col2]).append("   ");
                    } else {
                        b.append("      ");
                    }
                    // "|" closes a cell only after its last spanned column. The underscores below
                    // appear only under a cell's last spanned row.
                    if (col2 == cell.getColumnIndex()+cell.getColspan()-1)
                        b.append("|");
                    else
                        b.append(" ");
                } else {
                    b.append(" null |");
                }
                if (cell != null && row != cell.getRowIndex()+cell.getRowspan()-1) {
                    u.append("       ");
                } else {
                    u.append("_______");
                }
            }
            b.append("\n     ").append(u).append('\n');
        }
        System.out.println(b);
    }
    
    static Cell[][] cropTable(Cell[][] table, Rectangle r, List<ColoredRectangle> out) {
        Cell[][] cropped = new Cell[r.height][r.width];
        int croppedRow = 0, croppedColumn;
        for (int row=r.y; row<r.y+r.height; row++) {
            Cell[] cr = new Cell[r.width];
            cropped[croppedRow] = cr;
            croppedColumn = 0;
            for (int col=r.x; col<r.x+r.width; col++) {
                Cell cell = table[row][col];
                cr[croppedColumn] = cell;
                if (cell != null) {
                    // Cells are renumbered in place to cropped coordinates. A spanned cell ends
                    // with the index of its last visited slot.
                    cell.setRowAndColumn(croppedRow, croppedColumn);
                    if (out != null && !out.contains(cell.getRectangle()))
                        out.add(cell.getRectangle());
                }
                croppedColumn++;
            }
            croppedRow++;
        }
        return cropped;
    }
    
    static List<ColoredRectangle> getRects(Cell[][] table, Rectangle r, List<ColoredRectangle> out,  boolean excludeReconstructed) {
        if (out == null)
            out = new ArrayList<ColoredRectangle>(r.width*r.height);
        // A null region covers the whole table.
        if (r == null)
            r = new Rectangle(table[0].length, table.length);
        for (int row=r.y; row<r.y+r.height; row++) {
            for (int col=r.x; col<r.x+r.width; col++) {
                Cell cell = table[row][col];
                if (cell != null) {
                    ColoredRectangle cr = cell.getRectangle();
                    // Spanned cells fill several slots, so duplicates are skipped.
                    if ((!excludeReconstructed || !cr.reconstructed) && !out.contains(cr))
                        out.add(cr);
                }
            }
        }
        return out;
    }
    
    static BufferedImage drawToImage(BufferedImage bi, Shape[][] rects, Color color, String file) {
        List<Shape> l = new ArrayList<Shape>();
        for (Shape[] row : rects) {
            for (Shape s : row) {
                if (s != null) {
                    // A Shape found in several slots is reported.
                    if (l.contains(s))
                        System.out.println("WARNING: Duplicated rect of "+s);
                    l.add(s);
                }
            }
        }
        return drawToImage(bi, l, color, file);
    }

    static BufferedImage drawToImage(BufferedImage bi, List<? extends Shape> rects, Color color, String file) {
        // Draws on an ARGB copy, so the source image is unchanged. Write errors are ignored.
        BufferedImage copy = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = copy.createGraphics();
        g.drawImage(bi, null, 0, 0);
        g.setColor(color);
        if (rects != null) {
            for (Shape o : rects) {
                g.draw(o);
            }
        }
        if (file != null) {
            try {
                ImageIO.write(copy, "png", new File(file));
            } catch (Exception ex) { 
            }
        }
        return copy;
    }
    
    static List<TableModel> filterByMinimumSize(List<TableModel> tables, Dimension tableLimits) {
        // Returns the input list itself when it is null or empty or there are no limits; otherwise
        // a new list.
        if (tables != null && !tables.isEmpty() && tableLimits != null) {
            List<TableModel> filtered = new ArrayList<TableModel>();
            for (TableModel tm : tables) {
                if (tm.getRowCount() >= tableLimits.height && tm.getColumnCount() >= tableLimits.width) {
                    filtered.add(tm);
                }
            }
            return filtered;
        }
        return tables;
    }
    
    public ScreenAnalysis getScreenAnalyzer() {
        return screenAnalyzer;
    }
    
    public boolean isStopped() {
        return stop;
    }
    
    public float getProgress() {
        return progress;
    }
    
    public String getProgressDescription() {
        return progressDescription;
    }
    
    public void stop() {
        this.stop = true;
    }
    
    public List<TableModel> getTables() {
        return tables;
    }

    private static class NumberComparator implements Comparator<Number> {
        public int compare(Number o1, Number o2) {
            // Compares by int value only. An Integer and a Long of equal value compare equal, and
            // both stay in the list.
            return o1.intValue()-o2.intValue();
        }
    }
}
