/*
 * Stand-in for the Robot host, which can't be had: the host's plugin manager.
 */
package com.draroren.robot.plugin;

/**
 * Manages the installed plugins. Plugins receive it to check their dependencies.
 */
public class PluginManager {
}
