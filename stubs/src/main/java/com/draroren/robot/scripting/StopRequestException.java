/*
 * Stand-in for the Robot host, which can't be had: the exception that stops a script run.
 */
package com.draroren.robot.scripting;

/**
 * Thrown to stop a script run on the user's request.
 */
public class StopRequestException extends RuntimeException {
}
