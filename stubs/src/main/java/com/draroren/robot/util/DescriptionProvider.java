/*
 * Stand-in for the Robot host, which can't be had: the interface of tasks that describe their progress.
 */
package com.draroren.robot.util;

/**
 * A task that describes what it is doing.
 */
public interface DescriptionProvider {

    /** Returns the description of the current stage of the task. */
    String getProgressDescription();
}
