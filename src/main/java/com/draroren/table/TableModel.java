package com.draroren.table;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The table model contains a two-dimensional list of cells that represent a rectangular table.
 * The cells can be iterated as objects or represented through rectangles.
 * <p>
 * To get a more in-depth insight into the structure of the table being represented, you can use the 
 * {@link #toTree() toTree()} method to get a tree structure, in which the root is this table model, level 2
 * nodes are rows and level 3 are cells of the corresponding rows.
 * <p>
 * This model may not represent a consistent shape with the same number of cells in each row.
 * 
 */
class TableModel {
    /** The list of all rows constituting the represented table. */
    Cell[][] cells;
    /** A list of all cells or null if not initialized. The bounds attribute is in sync with the list. */
    List<ColoredRectangle> cellList;
    /** 
     * A list of all cells that are not reconstructed.
     * The bounds attribute is not updated. 
     */
    List<ColoredRectangle> cellListUnreconstructed;
    /** The outer bounds of this table model. */
    Rectangle bounds = null;
    
    /**
     * Creates a instance of this table model initialized around the specified cells. Populates the cells 
     * with a reference to this table model.
     * 
     * @param cells the cell array to be encapsulated in this model.
     */
    TableModel (Cell[][] cells) {
        super();
        populate(cells);
    }
    
    private void populate (Cell[][] cells) {
        this.cells = cells;
        List<ColoredRectangle> l = new ArrayList<ColoredRectangle>();
        Rectangle bounds = null;
        for (Cell[] row : cells) {
            for (Cell c : row) {
                // Empty slots are skipped. If every slot is null, cellList is empty and bounds
                // stays null.
                if (c != null) {
                    c.setTable(this);
                    // A cell spanning several slots appears in each of them. Only the first
                    // occurrence of its rectangle is listed and counted into the bounds.
                    ColoredRectangle cr = c.getRectangle();
                    // Purge duplicates
                    if (!l.contains(cr)) { 
                        l.add(cr);
                        if (bounds == null) {
                            bounds = new Rectangle(cr);
                        }
                        else {
                            bounds.add(cr);
                        }
                    }
                }
            }
        }
        this.cellList = l;
        this.bounds = bounds;
    }
    
    /**
     * Applies the specified offset of this model in its parent in the detected components hierarchy. This 
     * means that this method is important for nested tables.
     * 
     * @param x the horizontal offset of the model relative to the parent, which is in this case the image that
     * the model was reconstructed from.
     * @param y the vertical offset of the model relative to the parent, which is in this case the image that
     * the model was reconstructed from.
     */
    void applyOffset (int x, int y) {
        Rectangle bounds = null;
        // Rectangles are moved in place, so calling this twice applies the offset twice.
        // cellListUnreconstructed holds the same objects and moves with them.
        for (ColoredRectangle cr : cellList) {
            cr.x += x;
            cr.y += y;
            if (bounds == null) {
                bounds = new Rectangle(cr);
            }
            else {
                bounds.add(cr);
            }
        }  
        this.bounds = bounds;
    }
    
    int getRowCount () {
        return cells.length;
    }
    
    int getColumnCount() {
        // Taken from the first row only, since rows may differ in length. Fails when there are no
        // rows.
        return cells[0].length;
    }
    
    int getCellCount() {
        // Counts distinct rectangles, not grid slots.
        return cellList.size();
    }
    
    int getCellCount (boolean excludeReconstructed) {
        return getCellRectangles(excludeReconstructed).size();
    }
    
    int getRowIndex (Cell[] row) {
        for (int i = 0; i < cells.length; i++) {
            Cell[] c = cells[i];
            // Arrays use identity equals, so only the exact row array held in cells is found.
            if (c != null && c.equals(row)) {
                return i;
            }
        }
        return -1;
    }
    
    List<ColoredRectangle> getCellRectangles () {
        return cellList;
    }
    
    List<ColoredRectangle> getCellRectangles (boolean excludeReconstructed) {
        // Built on first use, so later changes to the reconstructed flags are not reflected. When
        // no cell is reconstructed, the cache is cellList itself.
        if (excludeReconstructed) {
            // Only generate the unreconstructed list if it does not exist yet
            if (cellListUnreconstructed == null) {
                cellListUnreconstructed = new ArrayList<ColoredRectangle>(cellList.size());
                for (ColoredRectangle cr : cellList) {
                    if (!cr.reconstructed) {
                        cellListUnreconstructed.add(cr);
                    }
                }
                // Release the unreconstructed list if not needed
                if (cellList.size() == cellListUnreconstructed.size()) {
                    cellListUnreconstructed = cellList;
                }
            }
            return cellListUnreconstructed;
        }
        return cellList;
    }
    
    Cell[][] getCellArray () {
        return cells;
    }
    
    Rectangle getBounds () {
        return bounds;
    }
    
    /**
     * Returns the bounds of the specified row. The bounds are detected lazilly from the union of rectangles
     * that the row consists of.
     * 
     * @param row direct reference to the row.
     * 
     * @return the bounds or null if the row is empty.
     */
    Rectangle getRowBounds (Cell[] row) {
        if (row.length > 0) {
            // Every slot of the row must hold a cell. A cell repeated across slots does not change
            // the union.
            Rectangle bounds = new Rectangle(row[0].getRectangle());
            for (int i = 1; i < row.length; i++) {
                bounds = bounds.union(row[i].getRectangle());
            }
            return bounds;
        }
        return null;
    }
    
    Rectangle getRowBounds (int rowIndex) {
        return getRowBounds(cells[rowIndex]);
    }

    /**
     * Creates a tree structure for this table model and returns its root. The root represents this table model,
     * level 2 are rows, level 3 are individual cells forming the corresponding row.
     * 
     * @return a tree representation of the table.
     */
    DefaultMutableTreeNode toTree() {
        if (cells == null)
            throw new IllegalStateException("The cell model is not populated!");
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(this);
        
        // Cache of cells already added to the current row node, so that cells spanning several columns
        // are added only once
        List<Cell> cache = new ArrayList<Cell>();
        
        DefaultMutableTreeNode rowNode;
        for (Cell[] row : cells) {
            rowNode = new DefaultMutableTreeNode(row);
            root.add(rowNode);
            // The cache is per row, so a cell spanning several rows appears under each of them.
            cache.clear();
            for (Cell cell : row) {
                if (!cache.contains(cell)) {
                    rowNode.add(new DefaultMutableTreeNode(cell));
                    cache.add(cell);
                }
            }
        }
        return root;
    }
}
