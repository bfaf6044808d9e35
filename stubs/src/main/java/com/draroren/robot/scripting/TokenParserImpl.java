/*
 * Stand-in for the Robot host, which can't be had: the parser of script values.
 */
package com.draroren.robot.scripting;

import java.awt.Color;
import java.awt.Rectangle;

/**
 * Parses the values of script parameters.
 */
public class TokenParserImpl {

    private static final TokenParserImpl PARSER = new TokenParserImpl();

    /** Returns the parser. */
    public static TokenParserImpl getParser() {
        return PARSER;
    }

    /**
     * Parses a rectangle given as <code>x:&lt;x&gt;,y:&lt;y&gt;,w:&lt;w&gt;,h:&lt;h&gt;</code>, where each
     * value is in pixels or a percentage of the bounds ("x:23%"). An omitted x or y is 0 and an
     * omitted w or h reaches the edge of the bounds.
     * @param text the text to parse.
     * @param bounds the bounds, such as the desktop size.
     * @param paramName the name of the parameter holding the text.
     * @param ctx the context of the script.
     * @return the rectangle.
     * @throws SyntaxErrorException if the text is malformed.
     */
    public Rectangle parseRectangle(String text, Rectangle bounds, String paramName, ScriptingContext ctx)
            throws SyntaxErrorException {
        return parseRectangle(text, bounds, bounds, paramName);
    }

    /**
     * Parses a rectangle without bounds: percentages count against 100 by 100, and an omitted w or h
     * has no edge to reach, so it is as large as it can be.
     * @see #parseRectangle(String, Rectangle, String, ScriptingContext)
     */
    public Rectangle parseRectangle(String text, String paramName) throws SyntaxErrorException {
        return parseRectangle(text, new Rectangle(100, 100), new Rectangle(Integer.MAX_VALUE, Integer.MAX_VALUE), paramName);
    }

    /**
     * Parses a rectangle whose percentages count against the size of <code>percentBase</code> and
     * whose omitted w or h reaches the edge of <code>bounds</code>.
     */
    private Rectangle parseRectangle(String text, Rectangle percentBase, Rectangle bounds, String paramName)
            throws SyntaxErrorException {
        // x, y, width and height in this order; null where omitted
        Integer[] values = new Integer[4];
        for (String part : text.trim().isEmpty() ? new String[0] : text.split(",")) {
            String[] pair = part.trim().split(":");
            int index = pair.length == 2 && pair[0].length() == 1 ? "xywh".indexOf(pair[0].toLowerCase()) : -1;
            if (index < 0)
                throw new SyntaxErrorException("Invalid value of the " + paramName + " parameter: \"" + text
                        + "\" (expected x:<x>,y:<y>,w:<w>,h:<h>)");
            String value = pair[1].trim();
            try {
                if (value.endsWith("%")) {
                    // Percentages of the width for x and w, of the height for y and h
                    float size = index % 2 == 0 ? percentBase.width : percentBase.height;
                    values[index] = Math.round(size * Float.parseFloat(value.substring(0, value.length() - 1)) / 100);
                } else {
                    values[index] = Integer.valueOf(value);
                }
            } catch (NumberFormatException ex) {
                throw new SyntaxErrorException("Invalid value of the " + paramName + " parameter: \"" + text
                        + "\" (\"" + value + "\" is not a number of pixels or a percentage)");
            }
        }
        int x = values[0] == null ? 0 : values[0];
        int y = values[1] == null ? 0 : values[1];
        int width = values[2] == null ? bounds.x + bounds.width - x : values[2];
        int height = values[3] == null ? bounds.y + bounds.height - y : values[3];
        return new Rectangle(x, y, width, height);
    }

    /**
     * Returns the color as hex RRGGBB, for example "ff0000" for red.
     */
    public String colorToString(Color color) {
        return String.format("%06x", color.getRGB() & 0xFFFFFF);
    }
}
