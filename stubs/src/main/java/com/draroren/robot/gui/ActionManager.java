/*
 * Stand-in for the Robot host, which can't be had: the manager of the host's GUI actions.
 */
package com.draroren.robot.gui;

/**
 * Manages the actions of the main window.
 */
public class ActionManager {

    /** Separates a menu label from the hot key that the label definition may carry. */
    public static final String HOT_KEY_SEPARATOR = "|";
}
