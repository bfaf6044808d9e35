/*
 * Stand-in for the Robot host, which can't be had: the log of a script run.
 */
package com.draroren.robot.scripting;

/**
 * The log of a script run. The stand-in prints the entries.
 */
public class ExecutionLog {

    /** Logs a warning. */
    public void logWarning(String message) {
        System.out.println("WARNING: " + message);
    }
}
