/*
 * Stand-in for the Robot host, which can't be had: the host's utility methods.
 */
package com.draroren.robot.util;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * Utility methods of the application.
 */
public class Utils {

    /**
     * Returns the release date of the application build, read from the system property
     * <code>robot.releaseDate</code> (yyyy-MM-dd).
     * @return the release date or null if the property is not set.
     * @throws IllegalArgumentException if the property is not a date.
     */
    public static Date getReleaseDate() {
        String date = System.getProperty("robot.releaseDate");
        if (date == null)
            return null;
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(date);
        } catch (ParseException ex) {
            throw new IllegalArgumentException("Invalid robot.releaseDate " + date, ex);
        }
    }

    /**
     * Shows a modal message dialog with the given options.
     * @param owner the owner of the dialog or null.
     * @param title the dialog title.
     * @param message the message (plain text or HTML).
     * @param icon the icon of the message or null for the warning icon.
     * @param options the labels of the option buttons.
     * @param icons the icons of the option buttons or null; the stand-in shows text buttons only.
     * @param defaultOption the option selected by default.
     * @return the index of the chosen option or -1 if the dialog was closed.
     */
    public static int showMessageDialog(Component owner, String title, String message, Icon icon,
            String[] options, Icon[] icons, Object defaultOption) {
        return JOptionPane.showOptionDialog(owner, message, title, JOptionPane.DEFAULT_OPTION,
                JOptionPane.WARNING_MESSAGE, icon, options, defaultOption);
    }

    /**
     * Returns the extension of the file name.
     * @param file the file.
     * @return the text after the last dot of the name or null if the name has no dot.
     */
    public static String getExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null : name.substring(dot + 1);
    }

    /**
     * Prints the title and the numbers of the array.
     */
    public static void debugArray(int[] array, String title) {
        System.out.println(title + ": " + Arrays.toString(array));
    }

    /**
     * Returns the pixels of an area of the image.
     * @param image the image.
     * @param area the area, which must lie within the image.
     * @return the ARGB values of the area's pixels, row by row.
     */
    public static int[] getPixels(BufferedImage image, Rectangle area) {
        return image.getRGB(area.x, area.y, area.width, area.height, null, 0, area.width);
    }
}
