/*
 * Stand-in for the Robot host, which can't be had: the interface of GUI plugins.
 */
package com.draroren.robot.gui;

/**
 * A plugin that extends the main window of the application.
 */
public interface GuiComponent {

    /**
     * Hands the main window to the plugin when the plugin is installed.
     * @param frame the main window.
     */
    void setMainFrame(MainFrame frame);
}
