package com.draroren.table;

import java.awt.Rectangle;
import java.util.Comparator;

/**
 * Compares rectangles to assess their mutual position or size. It can be used to sort
 * collections of rectangles to arrange them top to bottom or left to right.
 * <p>
 * The comparator provides the following comparison modes:<ul>
 * <li>{@link #HORIZONTAL} - left to right</li>
 * <li>{@link #VERTICAL} - top to bottom</li>
 * <li>{@link #READING_ORDER} - left to right, top to bottom (or top to bottom, left to right
 * depending on the reading direction)</li>
 * <li>{@link #SIZE_ASCENDING} - smaller to larger</li>
 * <li>{@link #SIZE_DESCENDING} - larger to smaller</li>
 * </ul>
 */
class RectangleComparator implements Comparator<Rectangle> {

    /** Comparator mode, either HORIZONTAL, VERTICAL, SIZE_ASCENDING, SIZE_DESCENDING or READING_ORDER. */
    private final int mode;
    
    /** Only applies to {@link #READING_ORDER}. Determines the threshold (in pixels) within which
     * two rectangles are considered to be in the same row (or column) in case they are not
     * perfectly aligned.
     * The default value is 0 pixels (perfect position match). */
    private int readingTolerance = 0;
    
    /** Only applies to {@link #READING_ORDER}. Determines whether the comparator will order 
     * rectangles left to right then top to bottom - {@link #HORIZONTAL}
     * or top to bottom then left to right - {@link #VERTICAL}. */
    private int readingDirection = HORIZONTAL;
    
    /** Compare rectangles left to right. */
    static final int HORIZONTAL = 0;
    
    /** Compare rectangles top to bottom. */
    static final int VERTICAL = 1;
    
    /** Compare rectangles in the reading order. */
    static final int READING_ORDER = 2;
    
    /** Compare rectangles smaller to larger. */
    static final int SIZE_ASCENDING = 3;
    
    /** Compare rectangles larger to smaller. */
    static final int SIZE_DESCENDING = 4;

    /**
     * Creates a comparator with the given mode.
     * @param mode either {@link #HORIZONTAL}, {@link #VERTICAL}, {@link #READING_ORDER}, 
     * {@link #SIZE_ASCENDING} or {@link #SIZE_DESCENDING}.
     * @throws IllegalArgumentException if mode is none of the listed values above.
     */
    RectangleComparator(int mode) {
        // The mode constants form the contiguous range from HORIZONTAL to SIZE_DESCENDING, so a
        // single range check validates them. A new mode has to stay inside that range.
        if (mode<HORIZONTAL || mode>SIZE_DESCENDING)
            throw new IllegalArgumentException("Illegal sort mode of "+mode);
        this.mode = mode;
    }

    /**
     * Performs the comparison process.
     * 
     * @param o1 the first instance to compare.
     * @param o2 the second instance.
     * @return a negative number, zero or a positive number if the first rectangle
     * goes before, at the same position as or after the second one.
     * @throws IllegalArgumentException if the comparator mode was illegally set.
     */
    @Override
    public int compare(Rectangle o1, Rectangle o2) {
        if (mode == HORIZONTAL) {
            // The order comes from the sign of the coordinate difference. Rectangles with equal x
            // compare as equal.
            return o1.x - o2.x;
        }
        else if (mode == VERTICAL) {
            return o1.y - o2.y;
        }
        else if (mode == READING_ORDER) {
            
            if (readingDirection==HORIZONTAL) {
                
                // Compare position top to bottom
                if (Math.abs(o1.y - o2.y)<=readingTolerance) {
                    return o1.x - o2.x;
                }
                else {
                    return o1.y - o2.y;
                }
            }
            else {
                
                // Compare position left to right
                if (Math.abs(o1.x - o2.x)<=readingTolerance) {
                    return o1.y - o2.y;
                }
                else {
                    return o1.x - o2.x;
                }
            }
            
        }
        else if (mode == SIZE_ASCENDING) {
            // Size is the area. A 20x10 rectangle (200) sorts before a 15x15 one (225).
            return o1.width*o1.height - o2.width*o2.height;
        }
        else if (mode == SIZE_DESCENDING) {
            // The operands are swapped so larger areas come first.
            return o2.width*o2.height - o1.width*o1.height;
        }
        else
            throw new IllegalArgumentException("Illegal sort mode of "+mode);
    }

    /**
     * Only applies to {@link #READING_ORDER}. Determines the threshold (in pixels) within which
     * two rectangles are considered to be in the same row (or column) in case they are not
     * perfectly aligned.
     * The value of 0 means that the rectangles must match either in their top or left
     * position (depending on {@link #getReadingDirection() reading direction}) to be considered
     * at the same row/column.
     * <p>
     * The default value is 0 pixels (perfect position match).
     * 
     * @return tolerance in pixels either side of the rectangle position.
     */
    public int getReadingTolerance() {
        return readingTolerance;
    }

    /**
     * Only applies to {@link #READING_ORDER}. Determines the threshold (in pixels) within which
     * two rectangles are considered to be in the same row (or column) in case they are not
     * perfectly aligned.
     * The value of 0 means that the rectangles must match either in their top or left
     * position (depending on {@link #getReadingDirection() reading direction}) to be considered
     * at the same row/column.
     * <p>
     * The default value is 0 pixels (perfect position match).
     * 
     * @param readingTolerance tolerance in pixels.
     * @throws IllegalStateException if the current comparator mode is not {@link #READING_ORDER}.
     */
    public void setReadingTolerance(int readingTolerance) {
        // Tolerance and direction can be changed only in READING_ORDER mode, so other modes never
        // carry settings they would ignore.
        if (mode!=READING_ORDER)
            throw new IllegalStateException("Reading tolerance is applied only to the READING_ORDER mode (#2) "+
                    "while this comparator uses the mode of "+mode);
        // A negative value is accepted. No rectangles ever count as the same row, so only the
        // primary coordinate decides the order.
        this.readingTolerance = readingTolerance;
    }

    /**
     * Only applies to {@link #READING_ORDER}. Determines whether the comparator will order 
     * rectangles left to right then top to bottom - {@link #HORIZONTAL}
     * or top to bottom then left to right - {@link #VERTICAL}.
     * @return reading direction - either {@link #HORIZONTAL} or {@link #VERTICAL}
     */
    public int getReadingDirection() {
        return readingDirection;
    }

    /**
     * Only applies to {@link #READING_ORDER}. Determines whether the comparator will order 
     * rectangles left to right then top to bottom - {@link #HORIZONTAL}
     * or top to bottom then left to right - {@link #VERTICAL}.
     * 
     * @param readingDirection either {@link #HORIZONTAL} or {@link #VERTICAL} to set the reading direction.
     * @throws IllegalStateException if the current comparator mode is not {@link #READING_ORDER}.
     * @throws IllegalArgumentException if the readingDirection is neither {@link #HORIZONTAL}
     * nor {@link #VERTICAL}.
     */
    public void setReadingDirection(int readingDirection) {
        if (mode!=READING_ORDER)
            throw new IllegalStateException("Reading direction is applied only to the READING_ORDER mode (#2) "+
                    "while this comparator uses the mode of "+mode);
        // Only HORIZONTAL and VERTICAL are valid here, even though the other mode constants are
        // also ints.
        if (readingDirection!=HORIZONTAL && readingDirection!=VERTICAL) {
            throw new IllegalArgumentException("Illegal direction of '"+readingDirection+"'. Supported values are "+
                    HORIZONTAL+" (horizontal) and "+VERTICAL+" (vertical).");
        }
        this.readingDirection = readingDirection;
    }

}
