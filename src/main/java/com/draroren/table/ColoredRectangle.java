package com.draroren.table;

import java.awt.Rectangle;

/**
 * A rectangle filled with one color, such as a table cell recognized on the screen.
 * Equality is that of the rectangle; the color plays no part in it.
 */
class ColoredRectangle extends Rectangle {

    /** The fill color as an RGB value. */
    int color;

    /** Whether the rectangle was reconstructed from the grid rather than found on the screen. */
    boolean reconstructed;

    ColoredRectangle(int x, int y, int width, int height, int color) {
        super(x, y, width, height);
        this.color = color;
    }

    ColoredRectangle(Rectangle r, int color) {
        super(r);
        this.color = color;
    }
}
