/*
 * Stand-in for the Robot host, which can't be had: the exception of a missing plugin dependency.
 */
package com.draroren.robot.plugin;

/**
 * Thrown when a plugin that another one depends on is not installed.
 */
public class DependencyMissingException extends Exception {
}
