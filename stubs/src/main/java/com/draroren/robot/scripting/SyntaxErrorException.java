/*
 * Stand-in for the Robot host, which can't be had: the exception of a malformed script value.
 */
package com.draroren.robot.scripting;

/**
 * Thrown when a script value is malformed.
 */
public class SyntaxErrorException extends Exception {

    /** Creates the exception with a message naming what is malformed. */
    public SyntaxErrorException(String message) {
        super(message);
    }
}
