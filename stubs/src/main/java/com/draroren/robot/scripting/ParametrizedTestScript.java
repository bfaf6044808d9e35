/*
 * Stand-in for the Robot host, which can't be had: the interface of scripts that take parameters.
 */
package com.draroren.robot.scripting;

import com.draroren.robot.preferences.Preference;

import java.util.List;
import java.util.Map;

/**
 * A script that takes parameters, which the runner also sets as variables of the script's context.
 */
public interface ParametrizedTestScript {

    /** Returns the parameter names. */
    List<String> getParameters();

    /** Returns the values offered for a parameter or null if any value goes. */
    List getParameterValues(String parameterName);

    /**
     * Hands the parameters of a call to the script before it runs.
     * @throws IllegalArgumentException if a parameter is not valid.
     */
    void setParameters(Map<String, String> paramsAndValues);

    /** Returns the long description of the script. */
    String getLongDescription();

    /** Returns the short description of the script. */
    String getShortDescription();

    /** Returns the entries of the script's parameter dialog. */
    List<Preference> getVisualParameters();
}
