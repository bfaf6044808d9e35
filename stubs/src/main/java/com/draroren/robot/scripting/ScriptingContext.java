/*
 * Stand-in for the Robot host, which can't be had: the context that scripts run in.
 */
package com.draroren.robot.scripting;

import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;

import java.util.Map;

/**
 * The context of a script run: a map of the run's attributes that also holds the script
 * variables, the desktop client and the other parts of the scripting framework.
 */
public interface ScriptingContext extends Map<String, Object> {

    /**
     * Returns the text of a variable.
     * @return the text or null if the variable is not set.
     */
    String getVariableAsString(String name);

    /**
     * Returns a variable as an integer.
     * @return the integer or null if the variable is not set or not an integer.
     */
    Integer getVariableAsInt(String name);

    /**
     * Returns a variable as a boolean.
     * @return the boolean or null if the variable is not set or neither "true" nor "false".
     */
    Boolean getVariableAsBoolean(String name);

    /**
     * Returns a variable as a float.
     * @return the float or null if the variable is not set or not a number.
     */
    Float getVariableAsFloat(String name);

    /** Returns the variables, the live map of their names and values. */
    Map<String, Object> getVariables();

    /** Sets a variable. */
    void setVariable(String name, Object value);

    /** Returns the client of the desktop that the scripts work with or null. */
    RemoteDesktopClient getClient();

    /** Returns the parser of parameter values. */
    TokenParserImpl getParser();

    /** Returns the interpret running the script or null if the script runs without one. */
    TestScriptInterpret getInterpret();

    /** Returns the script manager or null. */
    ScriptManager getScriptManager();

    /** Returns the execution log. */
    ExecutionLog getExecutionLog();
}
