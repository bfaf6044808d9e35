/*
 * Stand-in for the Robot host, which can't be had: the interpret of scripts.
 */
package com.draroren.robot.scripting.interpret;

/**
 * The interpret running a script.
 */
public interface TestScriptInterpret {

    /** Returns whether the user asked to stop the run. */
    boolean isStop();
}
