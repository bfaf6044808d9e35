package com.draroren.table;

import com.draroren.robot.util.Utils;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * The ScreenAnalysis is a utility class for analyzing a BufferedImage in order to detect user interface 
 * elements that have solid fill (such as buttons, check boxes, progress bars or label separators). For this 
 * purpose it reads image pixels and constructs a model of rectangles, which are most probably user interface
 * elements.
 * <p>
 * This class does not perform any screen capturing. For this purpose use the Robot from the java.awt package.
 * 
 */
class ScreenAnalysis {
    
    /** 
     * An element of width or height being less than this value (in pixels) is considered to be a 
     * frame. Frames are merged with their parents by the filterHierarchy() method. 
     */
    private static final int FRAME_THICKNESS_FACTOR = 3;
    
    /** The source image received with the setSourceImage() method or null. */
    private BufferedImage sourceImage;
    /** The minimum length of objects being recognized (both for lines and rectangles). */
    private int minLength;
    /** The list of cached horizontal lines recognized in the source image or null. */
    private ColoredArtifactArray horizontalLines;
    /** The list of cached vertical lines recognized in the source image or null. */
    private ColoredArtifactArray verticalLines;
    /** The hierarchy cached after the retrieveHierarchy() method is called. */
    private DefaultMutableTreeNode hierarchy;
    
    /**
     * Creates an empty instance of this class. The setSourceImage() must be called later.
     */
    public ScreenAnalysis () {
       super();
    }
    
    /**
     * Creates an instance of this class for the specified source image.
     * @param sourceImage a BufferedImage to be analyzed.
     */
    public ScreenAnalysis (BufferedImage sourceImage) {
        super();
        this.sourceImage = sourceImage;
    }
    
    /**
     * Checks whether two rectangles are aligned with a specified tolerance. The method returns an integer
     * encoding one of the four sides of the first rectangle that is aligned to the second rectangle in some way.
     * The integer may be {@link javax.swing.SwingConstants#NORTH NORTH}, {@link javax.swing.SwingConstants#SOUTH 
     * SOUTH}, {@link javax.swing.SwingConstants#WEST WEST} or {@link javax.swing.SwingConstants#EAST EAST}.
     * Only the first aligned side found (in this order) is reported.
     * 
     * @param cr the recangle to be aligned against the specified parent. In case of alignment, the method tells 
     * which side of this rectangle is aligned with the parent.
     * @param cr2 the rectangle to align with.
     * @param maxDistance maximum distance in pixels between the two rectangles for considering alignment.
     * @return integer encoding the side of the first rectangle, which is aligned to the parent. The returned
     * integer is one of the {@link javax.swing.SwingConstants}, namely {@link javax.swing.SwingConstants#NORTH NORTH},
     * {@link javax.swing.SwingConstants#SOUTH SOUTH}, {@link javax.swing.SwingConstants#WEST WEST} or 
     * {@link javax.swing.SwingConstants#EAST EAST}. If the two rectangles are not aligned then -1 is returned.
     */
    static int isAligned (Rectangle cr, Rectangle cr2, int maxDistance) {
        // Sides are tried in the order north, south, west, east, and the first hit wins, so a pair
        // aligned at both top and left reports NORTH only. The test is strict: with maxDistance 3,
        // tops at y 10 and 12 match but tops at 10 and 13 do not, and maxDistance 0 never matches.
        if (Math.abs(cr2.y - cr.y) < maxDistance) {
            return SwingConstants.NORTH;
        }
        if (Math.abs((cr2.y + cr2.height) - (cr.y + cr.height)) < maxDistance) {
            return SwingConstants.SOUTH;
        }
        if (Math.abs(cr2.x - cr.x) < maxDistance) {
            return SwingConstants.WEST;
        }
        if (Math.abs((cr2.x + cr2.width) - (cr.x + cr.width)) < maxDistance) {
            return SwingConstants.EAST;
        }
        return -1;
    }
    
    /**
     * Retrieves colored rectangles which represent a hierarchy of objects with solid color they consist of, to
     * be used for searching of user interface elements. The minimum rectangle size is given by the larger of
     * the specified minimum size and the {@link #setMinLength(int) minLength} property.
     * The {@link #isSolid(int[], int, java.awt.Rectangle, java.lang.Integer)} method may be used afterwards
     * in order to verify that the rectangle or any of its sub-rectangles is filled with a solid color.
     * <p>
     * The rectangles are composed from horizontal and vertical lines of the same color. The result is cached
     * and returned by subsequent calls until another source image is set.
     * 
     * @param minimumSize the minimum size of the rectangle being searched for or null to use the one specified 
     * through the {@link #setMinLength(int) minLength} property.
     * @param colorTolerance if greater than zero, then the method tries to merge pixels with a similar color,
     * whose distance (see the {@link #getColorDistance(int, int) getColorDistance} method) is up to this value.
     * Set to zero to disable merging.
     * @param components a list to be populated with the found rectangles or null.
     * @param mustHaveParent if set to true, only rectangles that have a parent in the hierarchy AND
     * whose color differs from the color of their parent are added to the list of components.
     * 
     * @return hierarchy of solid-colored components found in the source image.
     * 
     * @see #setSourceImage(java.awt.image.BufferedImage) 
     */
    public TreeNode retrieveHierarchy(Dimension minimumSize, 
            int colorTolerance, 
            List<ColoredRectangle> components, 
            boolean mustHaveParent) {

        // The tree is built once per source image. Later calls return the cached root and ignore
        // every argument, so components is filled only on the call that builds the tree.
        if (hierarchy == null) {
            if (sourceImage == null) {
                throw new IllegalStateException("No image has been specified through setSourceImage()!");
            }
            horizontalLines = null;
            verticalLines = null;
            
            // Get pixels from source image
            BufferedImage img = sourceImage;
            int w = img.getWidth();
            int h = img.getHeight();
            // The rest of the class reads this array row-major: pixel (x, y) is at y*w + x, and
            // the height is recovered as length / w.
            int[] pixels = Utils.getPixels(img, new Rectangle(w, h));
            
            // The stricter of minLength and minimumSize wins on each axis: minLength 5 with
            // minimumSize 20x8 gives minW 20 and minH 8.
            int minH = minLength;
            int minW = minLength;
            if (minimumSize != null) {
                minH = Math.max(minimumSize.height, minH);
                minW = Math.max(minimumSize.width, minW);
            }
            // Retrieve all vertical and horizontal lines of the pre-defined color and length
            ColoredArtifactArray av = getVerticalLinesByColor(pixels, w, minH, colorTolerance);
            // Vertical runs are checked against the minimum height and horizontal runs against the
            // minimum width, because they become the sides and the top and bottom edges of a
            // rectangle.
            ColoredArtifactArray ah = getHorizontalLinesByColor(pixels, w, minW, colorTolerance);
            
            // Detect hierarchy
            // The color tolerance only affects how pixels are split into lines. Rectangles are
            // then assembled from lines grouped by their stored color. This call also stores the
            // tree in the hierarchy field.
            hierarchy = getHierarchy(ah, av, pixels, w, 0, new Dimension(minW, minH), components, mustHaveParent);
        }
        return hierarchy;
    }

    /**
     * Iterates the pixels of the specified bitmap and collects pixels forming horizontal lines of at least
     * the specified lenth. The color of these lines is not relevant.
     * 
     * @param pixels the pixel array to iterate through.
     * @param w the width of the image that said pixels represent.
     * @param minLen the minimum number (including the peaks) of horizontal pixels forming a line.
     * @param colorTolerance if set to zero, any color difference makes a separate line. Set to larger number
     * to allow merging of lines with a slight color difference up to this value. 
     * 
     * @return all artifacts detected throughout the specified image. 
     */
    private ColoredArtifactArray getHorizontalLinesByColor (int[] pixels, int w, int minLen, int colorTolerance) {
        // The pixel in the last column is never compared. Reaching x == w-1 forces a break, so the
        // run in progress is closed there without that pixel.
        int lastLineIndex = w-1;
        int h = pixels.length/w;
        ColoredArtifactArray a = new ColoredArtifactArray(3);
        int prev, px;
        boolean match;
        int i=0;
        int segLen;
        // i stays in step with (x, y): the read of the first pixel of a row and the increment at
        // the end of the inner loop together advance it exactly w times per row.
        for (int y=0; y<h; y++) {
            prev = pixels[i++];
            // segLen restarts at 0 on each row and counts matches against the first pixel of the
            // run. A run covering columns 0 to 4 that breaks at x 5 has segLen 4, and is stored
            // with start 5-4-1 = 0 and length 5.
            segLen = 0;
            for (int x=1; x<w; x++) {
                px = pixels[i];
                // prev changes only when a run breaks. With a tolerance, every pixel is therefore
                // compared with the first pixel of its run, not with its left neighbour, and the
                // line is stored with that first color.
                if (x < lastLineIndex) {
                    // If tolerance is 0 then we match only 100% pixels
                    if (colorTolerance == 0) 
                        match = px == prev;
                    else
                        match = getColorDistance(prev, px) <= colorTolerance;
                }
                else // Avoid checking the end of line pixel and stop if we have reached the last pixel in row
                    match = false;
                if (match) {
                    segLen++;
                }
                else {
                    // Only runs of at least minLen pixels, segLen+1, are kept. After a break, the
                    // new run starts at the current pixel, with no matches counted yet.
                    if (segLen + 1 >= minLen) {
                        a.add(prev, x-segLen-1, y, segLen+1);
                    }
                    segLen = 0;
                    prev = px;
                }
                i++;
            }
        }
        // Also cached for getHorizontalLines().
        horizontalLines = a;
        return a;
    }

    /**
     * Iterates the pixels of the specified bitmap and collects pixels forming vertical lines of at least
     * the specified lenth. The color of these lines is not relevant.
     * 
     * @param pixels the pixel array to iterate through.
     * @param w the width of the image that said pixels represent.
     * @param minLen the minimum number (including the peaks) of vertical pixels forming a line.
     * @param colorTolerance tolerance by which the pixel color can differ from its neigbour to
     * count it to the same artifact. Set to 0 in order to catch same colored pixels only.
     * @return all artifacts detected throughout the specified image. 
     */
    private ColoredArtifactArray getVerticalLinesByColor (int[] pixels, int w, int minLen, 
            int colorTolerance) {
        int h = pixels.length/w;
        int lastRowIndex = h-1;
        int prev, px;
        boolean match;
        int y = 0, i = 0;
        int segLen;
        
        ColoredArtifactArray a = new ColoredArtifactArray(3);
        for (int x=0; x<w; x++) {
            // Each column starts at index x and moves down one row per step by adding w.
            i = x;
            prev = pixels[i];
            // Here segLen counts pixels including the first one, so a run that breaks at row y is
            // stored as starting at y - segLen with length segLen.
            segLen = 1;
            for (y=1; y<h; y++) {
                i += w;
                px = pixels[i];
                if (y < lastRowIndex) {
                    // If tolerance is 0 then we match only 100% pixels
                    if (colorTolerance == 0) 
                        match = px == prev;
                    else
                        match = getColorDistance(prev, px) <= colorTolerance;
                }
                // Avoid checking the end of line pixel and stop if we have reached the last pixel 
                // in row, because this would result in continuing (unterminated) shape creation.
                else
                    match = false;

                if (match) {
                    segLen++;
                }
                else {
                    if (segLen >= minLen) {
                        // At the last row the forced break still lets that pixel join when it
                        // exactly equals the run color. For h 10 and a single-colored column,
                        // segLen is 9 at y 9 and the line is stored from row 0 with length 10. The
                        // minLen test uses the count before that pixel is added.
                        a.add(prev, x, y-segLen, y == lastRowIndex && px == prev ? segLen+1 : segLen);
                    }
                    segLen = 1;
                    prev = px;
                }
            }
        }
        // Also cached for getVerticalLines().
        verticalLines = a;
        return a;
    }
    
    /**
     * Supplies a hierarchy of all filled objects that can be found in the specified image together with their
     * color. This hierarchy can be used to identify individual user interface components that are represented
     * by solid-colored rectangles such as buttons or progress bars.
     * 
     * @param hLines horizontal lines supplied by the {@link #getHorizontalLinesByColor(int[], int, int, int)} 
     * method.
     * @param vLines vertical lines supplied by the {@link #getVerticalLinesByColor(int[], int, int, int)} 
     * method.
     * @param pixels pixels of the bitmap being recognized.
     * @param w the width of the image that said pixels represent.
     * @param tolerance tolerance in range 0-255 by which the pixel color can differ from its neigbour to
     * count it to the same object. Set to 0 in order to catch filled objects of the same color only.
     * @param minSize the size that the returned objects should have at least.
     * @param outRect a list to be filled with found rectangles or null.
     * @param mustHaveParent if true then only components which have a parent, excluding the color of
     * the parent, are added to the list. Otherwise all found rectangles are added.
     * 
     * @see #getHorizontalLinesByColor(int[], int, int, int)
     * @see #getVerticalLinesByColor(int[], int, int, int)
     */
    private DefaultMutableTreeNode getHierarchy (ColoredArtifactArray hLines, ColoredArtifactArray vLines, int[] pixels, int w, 
            int tolerance, Dimension minSize, List<ColoredRectangle> outRect, boolean mustHaveParent) {
        // The root spans the whole w by h image with color 0. Because findParent rejects a parent
        // of the same color, a rectangle of color 0 that no other rectangle contains is left out
        // of the tree.
        int h = pixels.length/w;
        
        // Create the root element to contain all objects
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(new ColoredRectangle(0, 0, w, h, 0));
        // Without a minimum size every width test below fails, so no rectangles are found and the
        // root stays childless.
        if (minSize == null) {
            minSize = new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
        }
        
        // Get all filled rectangles with one color
        List<ColoredRectangle> l = getColoredRectangles(hLines, vLines, w, h, tolerance, minSize.width, minSize.height);
            
        // Build the tree: sort list by size first and then search for parent
        Collections.sort(l, new RectangleComparator(RectangleComparator.READING_ORDER));
        TreeNode n;
        for (ColoredRectangle cr : l) {
            // null means the deepest containing node has the same color, so the rectangle is
            // treated as part of that node and left out.
            n = findParent(root, cr);
            // Insert only objects of a different color than their parents
            if (n != null) {
                ((DefaultMutableTreeNode)n).add(new DefaultMutableTreeNode(cr));
                if (outRect != null && mustHaveParent) {
                    outRect.add(cr);
                }
            }
        }
        // Without mustHaveParent the list receives every found rectangle in sorted order,
        // including those left out of the tree.
        if (outRect != null && !mustHaveParent) {
            outRect.addAll(l);
        }
        
        // Caches the tree for getHierarchy() and retrieveHierarchy().
        hierarchy = root;
        return root;
    }
    
    /**
     * Filters the specified hierarchy to eliminate small frames around rectangles:
     * if a leaf object is the only child of its parent and lies within a few pixels of the parent's edges,
     * then it is merged with the parent. This is needed in order to deal with 
     * non-flat images, e.g. buttons.
     */
    private void filterHierarchy (DefaultMutableTreeNode root, int[] pixels, int w) {
        // Children go first and in reverse order, because a child may remove itself from this
        // node, which shifts the indexes of children not yet visited.
        for (int i=root.getChildCount()-1; i>=0; i--) {
            filterHierarchy((DefaultMutableTreeNode)root.getChildAt(i), pixels, w);
        }
        // Since children are handled first, a node whose only child was merged is a leaf by now
        // and may itself merge into its parent, so nested frames collapse upward.
        if (root.isLeaf()) {
            ColoredRectangle cr = (ColoredRectangle)root.getUserObject();
            DefaultMutableTreeNode parent = (DefaultMutableTreeNode)root.getParent();
            if (parent != null && parent.getChildCount() == 1) {
                ColoredRectangle pr = (ColoredRectangle)parent.getUserObject();
                // Each of the four edges may be inset by up to FRAME_THICKNESS_FACTOR pixels
                // inclusive. A parent at (0, 0, 100, 30) with a sole child at (2, 2, 96, 26) has
                // all insets 2 and is merged.
                if (cr.x - pr.x <= FRAME_THICKNESS_FACTOR && 
                    cr.y - pr.y <= FRAME_THICKNESS_FACTOR && 
                    pr.y + pr.height - (cr.y + cr.height) <= FRAME_THICKNESS_FACTOR && 
                    pr.x + pr.width - (cr.x + cr.width) <= FRAME_THICKNESS_FACTOR) {

                    root.removeFromParent();
                    // The parent keeps the child's rectangle and color, so the inner fill replaces
                    // the frame.
                    parent.setUserObject(root.getUserObject());
                }
            }
        }
    }
    
    /**
     * Finds filled rectangles in the specified source image and returns them in a list. Results are affected
     * by the color tolerance used for searching of the underlying artifacts that form the rectangles. Different
     * levels of this tolerance may result in different number of retrieved rectangles. No filtering is done
     * by this method.
     * 
     * @param hLines horizontal lines supplied by a previous processing. See 
     * {@link #getHorizontalLinesByColor(int[], int, int, int)}.
     * @param vLines vertical lines supplied by a previous processing. See 
     * {@link #getVerticalLinesByColor(int[], int, int, int)}. 
     * @param w the width of the image that said pixel array represents.
     * @param h the height of the image that said pixel array represents.
     * @param tolerance tolerance in range 0-255 by which the pixel color can differ from its neigbour to
     * count it to the same object. Set to 0 in order to catch filled objects of the same color only.
     * @param minWidth the width that the returned rectangles should have at least.
     * @param minHeight the height that the returned rectangles should have at least.
     * @return the list of found rectangles.
     */
    private List<ColoredRectangle> getColoredRectangles (ColoredArtifactArray hLines, ColoredArtifactArray vLines, int w, int h, int tolerance, int minWidth, int minHeight) {
        // Artifact arrays keep the entry count at index 1 and the entries from index 2 on,
        // entryLen ints each.
        int entryLen = hLines.getEntryLength();
        int r1y, r1h, r1w, r1x, r2y, r2w, r2mx, cnt, cntV, pendingHMatch;
        int[] hl, vl;
        List<ColoredRectangle> results = new ArrayList<ColoredRectangle>();
        ColoredArtifactArray hmatch = new ColoredArtifactArray(1);
        pendingHMatch = -1;
        
        boolean enforceRectangle = true;
        
        // Cycle through colors to find rectangles of the same color
        for (Integer rgb : hLines.getColors()) {
            // Get vertical lines of the same color and if there are any, then search for rectangles
            vl = vLines.getArtifacts(rgb);
            // A color without any vertical line cannot form a rectangle and is skipped.
            if (vl != null) {
                
                // hl[i]=x, [i+1]=y, [i+2]=len
                hl = hLines.getArtifacts(rgb);
                // End index of the entries: 4 entries of 3 ints give cnt 14, with entries starting
                // at 2, 5, 8 and 11.
                cnt = hl[1]*entryLen + 2;
                cntV = vl[1]*entryLen + 2;
                
                // Cycle through sub rectangles
                for (int i=2; i<cnt; i+=entryLen) {
                    // hmatch is supposed to be reset in the outer loop
                    hmatch.clear();
                    
                    r1y = hl[i+1];
                    r1h = r2mx = -1;
                    r1w = hl[i+2];
                    r1x = hl[i];
                    // Each horizontal line that is wide enough is tried as a top edge. Later lines
                    // with the same start x and the same length are candidate bottom edges.
                    if (r1w >= minWidth) {
                        pendingHMatch = -1;
                        // Find aligned/matching (horizontal) rectangles
                        for (int i2=i+entryLen; i2<cnt; i2+=entryLen) {
                            r2w = hl[i2+2];
                            r2y = hl[i2+1];
                            // A matching bottom is held back and replaced by a later match. It is
                            // stored only once a line more than one row below it appears, or after
                            // the scan, so of several matches on adjacent rows only the lowest is
                            // kept.
                            if (pendingHMatch >= 0 && r2y - pendingHMatch > 1) {
                                hmatch.add(rgb, pendingHMatch);
                                pendingHMatch = -1;
                            }
                            if (r1x == hl[i2] && r1w == r2w) {
                                // The height counts both edges: a top at y 5 and a bottom at y 14
                                // give 10.
                                r1h = r2y - r1y + 1;
                                if (r1h >= minHeight) {
                                    if (enforceRectangle) {
                                        pendingHMatch = r2y;
                                    }
                                    else {
                                        hmatch.add(rgb, r2y);
                                    }
                                }
                            }
                        }
                        // Handle the last sub rectangle
                        if (pendingHMatch >= 0) {
                            hmatch.add(rgb, pendingHMatch);
                        }
                    }
                    // hmatch holds one bottom y per entry, so k runs over data from the last
                    // stored bottom back to the first.
                    if (hmatch.size() > 0) {
                        int[] data = hmatch.getArtifacts(rgb);
                        // Cycle backwards through the matching bottom lines, starting with the lowest one
                        for (int k=data[1]+1; k>=2; k--) {
                            
                            int rx1 = -1;
                            int rx2 = -1;
                            r2mx = data[k];
                            for (int j=2; j<cntV; j+=entryLen) {
                                int x = vl[j];
                                int y = vl[j+1];
                                int len = vl[j+2];
                                // Sides are vertical lines of the same color that lie between the
                                // ends of the top edge inclusive, start exactly on its row and
                                // reach at least the bottom row. The first such line fixes the
                                // left side and the last one the right side.
                                if (x >= r1x && x <= r1x + r1w 
                                    && 
                                    y == r1y && y + len >= r2mx) {
                                    if (rx1 < 0) {
                                        rx1 = x;
                                    }
                                    else {
                                        rx2 = x;
                                    }
                                }
                            }     
                            // Example: a top at x 10, y 5 with length 20, sides at x 10 and 29
                            // starting at y 5 with length 10, and a bottom at y 14 give the
                            // rectangle (10, 5, 20, 10).
                            if (rx1 >= 0 && rx2 >= 0) {
                                int rw = rx2-rx1+1;
                                int rh = r2mx-r1y+1;
                                if (rw >= minWidth && rh >= minHeight) {
                                    ColoredRectangle r = new ColoredRectangle(rx1, r1y, 
                                            rw, rh, rgb);
                                    results.add(r);
                                    // The first bottom that yields a large enough rectangle wins,
                                    // so each top edge produces at most one rectangle.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        return results;
    }
    
    /**
     * Finds an object in a hierarchy tree that should become the parent of the specified node. The distance in
     * color is not being taken into account. Null is returned if the color is the same.
     * 
     * @param root the root of the hierarchy tree to search in.
     * @param r the child rectangle.
     * @return the deepest node whose rectangle contains the specified one. Null is returned in case that
     * no such node is found or its color equals the color of the rectangle.
     */
    private TreeNode findParent (TreeNode root, ColoredRectangle r) {
        // A one-element array serves as the out parameter of the recursive search.
        TreeNode[] n = new TreeNode[] {null}; 
        findParent(root, r, n);
        if (n[0] != null) {
            Object o = ((DefaultMutableTreeNode)n[0]).getUserObject();
            if (o instanceof ColoredRectangle) {
                ColoredRectangle rp = (ColoredRectangle)o;
                // Only the deepest container is compared, so a rectangle nested in one of the same
                // color is dropped even when an outer container differs.
                if (rp.color == r.color) {
                    return null;
                }
            }
        }
        return n[0];
    }
    
    /**
     * Finds an object in a hierarchy tree that should become the parent of the specified node.
     * 
     * @param root the root of the hierarchy tree to search in.
     * @param r the child rectangle.
     * @param parent empty array to be filled in with the parent, if found.
     */
    private void findParent (TreeNode root, ColoredRectangle r, TreeNode[] parent) {
        if (root instanceof DefaultMutableTreeNode) {
            Object o = ((DefaultMutableTreeNode)root).getUserObject();
            if (o instanceof ColoredRectangle) {
                ColoredRectangle rp = (ColoredRectangle)o;
                // The search descends only into nodes that contain r, and each one overwrites the
                // result, so the deepest container is returned. Rectangle.contains also accepts an
                // equal rectangle, and when overlapping siblings both contain r the last one
                // visited wins.
                if (rp.contains(r)) {
                    parent[0] = root;
                    for (int i=0; i<root.getChildCount(); i++) {
                        findParent(root.getChildAt(i), r, parent);
                    }
                }
            }
        }
    }
    
    /** 
     * Checks whether the specified part of the bitmap is uniformly filled with one color.
     * 
     * @param pixels the pixels to be checked.
     * @param w the width of the image that said pixels represent.
     * @param r the part of the bitmap that should be verified for filling.
     * @param notOfColor if specified then the returned value is false even if the area is uniformly filled with
     * one color but if it is the one specified.
     * 
     * @return true if the specified area is uniformly filled with one color, false otherwise.
     */
    public static boolean isSolid (int[] pixels, int w, Rectangle r, Integer notOfColor) {
        return checkSolid(pixels, w, r, notOfColor) != null;
    }
    
    /** 
     * Checks whether the specified part of the bitmap is uniformly filled with one color.
     * 
     * @param pixels the pixels to be checked.
     * @param w the width of the image that said pixels represent.
     * @param r the part of the bitmap that should be verified for filling.
     * @param notOfColor if specified then the returned value is null even if the area is uniformly filled with
     * one color but if it is the one specified.
     * 
     * @return the color that fills the specified area uniformly or null if the area does not contain the 
     * same color in all points.
     */
    public static Integer checkSolid (int[] pixels, int w, Rectangle r, Integer notOfColor) {
        return checkSolid(pixels, w, r, notOfColor, 0);
    }
    
    /** 
     * Checks whether the specified part of the bitmap is uniformly filled with one color.
     * 
     * @param pixels the pixels to be checked.
     * @param w the width of the image that said pixels represent.
     * @param r the part of the bitmap that should be verified for filling.
     * @param notOfColor if specified then the returned value is null even if the area is uniformly filled with
     * one color but if it is the one specified.
     * @param tolerance tolerance by which the color of a pixel can differ from the preceding pixel. 
     * Set to 0 in order to require an exact pixel match.
     * 
     * @return the color that fills the specified area uniformly or null if the area does not contain the 
     * same color in all points.
     */
    public static Integer checkSolid (int[] pixels, int w, Rectangle r, Integer notOfColor, double tolerance) {
        int maxY = r.y + r.height;
        int maxX = r.x + r.width;
        int x;
        // Index of the top-left pixel. If it lies outside the array, the area counts as not solid.
        int i = r.y*w + r.x;
        int color;
        int len = pixels.length;
        if (i >= 0 && i < len) {
            color = pixels[i];
            // notOfColor is compared with the first pixel only.
            if (notOfColor != null && color == notOfColor) {
                return null;
            }
            else {
                // Rows and pixels past the end of the array are skipped instead of failing.
                for (int y=r.y; y<maxY && i<len; y++) {
                    x = r.x;
                    i = y*w+x;
                    for (; x<maxX && i<len; x++) {
                        int px = pixels[i++];
                        if (px != color) {
                            if (tolerance == 0) {
                                return null;
                            }
                            else {
                                // With a tolerance the reference color follows the pixels: each
                                // accepted pixel becomes the new reference. A gradient whose steps
                                // stay within the tolerance therefore passes even when its ends
                                // differ far more, and the color returned is the last reference
                                // rather than the first pixel.
                                double t = getColorDistance(px, color);
                                if (t > tolerance) {
                                    return null;
                                }
                                // Let's let the color change for future pixels
                                color = px; 
                            }
                        }
                    }
                }
                return color;
            }
        }
        return null;
    }
    
    /** 
     * Counts the pixels of the specified part of the bitmap that exactly match the specified color.
     * 
     * @param pixels the pixels to be checked.
     * @param w the width of the image that said pixels represent.
     * @param r the part of the bitmap that should be verified.
     * @param color the color that should be searched for.
     * 
     * @return the number of pixels that match in the specified area.
     */
    public static int contains (int[] pixels, int w, Rectangle r, int color) {
        return contains(pixels, w, r, color, -1);
    }
    
    /** 
     * Counts the pixels of the specified part of the bitmap that match the specified color within the
     * specified color tolerance.
     * 
     * @param pixels the pixels to be checked.
     * @param w the width of the image that said pixels represent.
     * @param r the part of the bitmap that should be verified.
     * @param color the color that should be searched for.
     * @param tolerance tolerance by which the pixel color can differ from the specified color. 
     * Set to -1 to catch exact pixel match only.
     * 
     * @return the number of pixels that match in the specified area.
     */
    public static int contains (int[] pixels, int w, Rectangle r, int color, double tolerance) {
        int i;
        int maxY = r.y + r.height;
        int maxX = r.x + r.width;
        int x, y, px;
        int matchCnt = 0;
        int len = pixels.length;
        // Each pixel is compared with the fixed color, unlike in checkSolid. Tolerances of -1 and
        // 0 both mean an exact match, and indexes past the end of the array are skipped.
        for (y=r.y; y<maxY; y++) {
            x = r.x;
            i = y*w+x;
            for (; x<maxX && i<len; x++) {
                px = pixels[i++];
                if (px == color) {
                    matchCnt++;
                }
                else if (tolerance > 0) {
                    if (getColorDistance(px, color) <= tolerance) {
                        matchCnt++;
                    }
                }
            }
        }
        return matchCnt;
    }
    
    /**
     * Returns the color distance of two pixels being compared, computed as a square root of weighted 
     * sums of squares of the component differences.
     * 
     * @param pixel1 the first color being compared.
     * @param pixel2 the second color being compared.
     * 
     * @return the color distance or 0 if the two colors are the same.
     */
    public static double getColorDistance (int pixel1, int pixel2) {
        if (pixel1 == pixel2) 
            return 0;
        
        // Alpha (bits 24 to 31) is ignored, so colors that differ only in alpha have distance 0.
        int bd = (pixel1 & 0xFF) - (pixel2 & 0xFF); 
        int gd = (pixel1 >> 8 & 0xFF) - (pixel2 >> 8 & 0xFF); 
        int rd = (pixel1 >> 16 & 0xFF) - (pixel2 >> 16 & 0xFF); 
        
        // The weights are 0.3 for blue, 0.59 for green and 0.11 for red, applied before squaring.
        // A full 255 step in one channel alone gives 76.5, 150.45 or 28.05, and all three together
        // give about 171.1, so any tolerance above that matches every pair of colors.
        double d = Math.pow(0.3*bd,2) + Math.pow(0.59*gd,2) + Math.pow(0.11*rd,2); 
        return  Math.sqrt(d);
    }
    
    /**
     * Checks whether the second rectangle is an eastern or southern neigbour of the first rectangle within
     * the specified tolerance.
     * 
     * @see #isEasternNeighbour(java.awt.Rectangle, java.awt.Rectangle, int) 
     * @see #isSouthernNeighbour(java.awt.Rectangle, java.awt.Rectangle, int) 
     */
    public static boolean isSouthernOrEasternNeigbour (Rectangle r1, Rectangle r2, int maxDistance) {
        // Eastern is tested first and short-circuits.
        return isEasternNeighbour(r1, r2, maxDistance) || isSouthernNeighbour(r1, r2, maxDistance);
    }
    
    /**
     * Checks whether the second rectangle is an eastern neigbour of the first rectangle within
     * the specified tolerance.
     * 
     * @see #isSouthernNeighbour(java.awt.Rectangle, java.awt.Rectangle, int) 
     * @see #isSouthEasternNeighbour(java.awt.Rectangle, java.awt.Rectangle, int) 
     */
    public static boolean isEasternNeighbour (Rectangle r1, Rectangle r2, int maxDistance) {
        // r2's left edge must lie within maxDistance of r1's right edge, and r2's top no more than
        // maxDistance above r1's top and strictly above r1's bottom. Example: r1 (0, 0, 50, 20),
        // r2 (52, 5, 30, 20) and maxDistance 3 give a gap of 2 and a top 5 below, so the result is
        // true.
        if (Math.abs((r1.x + r1.width) - r2.x) <= maxDistance && 
                r2.y - r1.y >= -maxDistance &&
                r2.y < r1.y + r1.height) {
            return true;
        }
        return false;
    }
    
    /**
     * Checks whether the second rectangle is a southern neigbour of the first rectangle within
     * the specified tolerance.
     * 
     * @see #isEasternNeighbour(java.awt.Rectangle, java.awt.Rectangle, int) 
     * @see #isSouthEasternNeighbour(java.awt.Rectangle, java.awt.Rectangle, int) 
     */
    public static boolean isSouthernNeighbour (Rectangle r1, Rectangle r2, int maxDistance) {
        // The same test turned by a right angle: r2's top near r1's bottom, and r2's left edge no
        // more than maxDistance left of r1's and strictly left of r1's right edge.
        if (Math.abs((r1.y + r1.height) - r2.y) <= maxDistance && 
                r2.x - r1.x >= -maxDistance &&
                r2.x < r1.x + r1.width) {
            return true;
        }
        return false;
    }
    
    /**
     * Checks whether the second rectangle is a south-eastern neigbour of the first rectangle within
     * the specified tolerance.
     */
    public static boolean isSouthEasternNeighbour (Rectangle r1, Rectangle r2, int maxDistance) {
        // The horizontal test matches isEasternNeighbour. The vertical test only bounds how far
        // r2's top may lie below r1's bottom; there is no lower limit.
        if (Math.abs((r1.x + r1.width) - r2.x) <= maxDistance && 
                r2.y - r1.y - r1.height <= maxDistance) {
            return true;
        }
        return false;
    }

    /**
     * Sets the source image to work with.
     * 
     * @param sourceImage the image to be analyzed.
     */
    public void setSourceImage(BufferedImage sourceImage) {
        this.sourceImage = sourceImage;
        // The hierarchy of a previous image is built again for this one
        hierarchy = null;
    }
    
    public int getMinLength() {
        return minLength;
    }

    /**
     * 0 by default. retrieveHierarchy takes the larger of this and its minimumSize on each axis,
     * and only on the call that builds the tree.
     */
    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    /**
     * Both line getters return null until retrieveHierarchy has built the tree.
     */
    public ColoredArtifactArray getHorizontalLines() {
        return horizontalLines;
    }

    public ColoredArtifactArray getVerticalLines() {
        return verticalLines;
    }
    
    public DefaultMutableTreeNode getHierarchy() {
        return hierarchy;
    }
}
