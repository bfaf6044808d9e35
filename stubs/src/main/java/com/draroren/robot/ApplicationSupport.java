/*
 * Stand-in for the Robot host, which can't be had: the host's vendor details, labels and images.
 */
package com.draroren.robot;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Properties;

import javax.swing.ImageIcon;

/**
 * The application's vendor details and resources: the labels of its user interface and its images.
 */
public class ApplicationSupport {

    /** The vendor of the application. */
    public static final String VENDOR_NAME = "Draroren";

    /** The vendor's home page. */
    public static final String VENDOR_HOME_PAGE = "http://docs.example/robot";

    /** The contact of the application support. */
    public static final String APPLICATION_SUPPORT_CONTACT = "support@docs.example";

    /** The labels of the user interface, read from labels.properties beside this class. */
    private static final Properties LABELS = new Properties();

    static {
        try (InputStream in = ApplicationSupport.class.getResourceAsStream("labels.properties")) {
            LABELS.load(in);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Returns the user interface label of the given key.
     * @param key the label key, for example "menu.HelpText".
     * @return the label or null if there is none of that key.
     */
    public static String getString(String key) {
        return LABELS.getProperty(key);
    }

    /**
     * Returns the image of the given name from the application's resources.
     * @param name the image file name, for example "ok15.gif".
     * @return the image or null if the resources hold no image of that name.
     */
    public static ImageIcon getImageIcon(String name) {
        URL url = ApplicationSupport.class.getResource(name);
        return url == null ? null : new ImageIcon(url);
    }
}
