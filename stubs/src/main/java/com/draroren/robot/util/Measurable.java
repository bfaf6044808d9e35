/*
 * Stand-in for the Robot host, which can't be had: the interface of tasks with a measurable progress.
 */
package com.draroren.robot.util;

/**
 * A task whose progress can be measured.
 */
public interface Measurable {

    /** Returns the progress from 0 (started) to 1 (done). */
    float getProgress();
}
