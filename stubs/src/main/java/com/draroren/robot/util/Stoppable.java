/*
 * Stand-in for the Robot host, which can't be had: the interface of tasks that can be stopped.
 */
package com.draroren.robot.util;

/**
 * A task that can be stopped.
 */
public interface Stoppable {

    /** Asks the task to stop. */
    void stop();

    /** Returns whether the task was asked to stop. */
    boolean isStopped();
}
