/*
 * Stand-in for the Robot host, which can't be had: a desktop client whose desktop is an image.
 */
package com.draroren.robot.remoteclient;

import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * The client of a remote desktop. The stand-in's desktop is an image, served as a frame buffer.
 */
public class RemoteDesktopClient {

    private final BufferedImage image;

    /**
     * Creates a client connected to a desktop showing the image.
     * @param desktop the image of the desktop.
     */
    public RemoteDesktopClient(BufferedImage desktop) {
        // The frame buffer of a desktop holds RGB pixels
        image = new BufferedImage(desktop.getWidth(), desktop.getHeight(), BufferedImage.TYPE_INT_RGB);
        image.createGraphics().drawImage(desktop, 0, 0, null);
    }

    /** Returns whether the client is connected to a desktop. */
    public boolean isConnected() {
        return image != null;
    }

    /** Returns the image of the desktop, a TYPE_INT_RGB BufferedImage. */
    public Image getImage() {
        return image;
    }
}
