/*
 * Stand-in for the Robot host, which can't be had: the context that scripts run in.
 */
package com.draroren.robot.scripting;

import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;

import java.util.HashMap;
import java.util.Map;

/**
 * The context of a script run. The stand-in runs scripts without an interpret.
 */
public class ScriptingContextImpl extends HashMap<String, Object> implements ScriptingContext {

    private final Map<String, Object> variables = new HashMap<String, Object>();
    private final ScriptManager scriptManager;
    private final RemoteDesktopClient client;
    private final ExecutionLog executionLog = new ExecutionLog();

    /**
     * Creates a context with no script manager and no desktop client.
     */
    public ScriptingContextImpl() {
        this(null, null);
    }

    /**
     * Creates a context of the script manager working with the desktop client.
     */
    public ScriptingContextImpl(ScriptManager scriptManager, RemoteDesktopClient client) {
        this.scriptManager = scriptManager;
        this.client = client;
    }

    @Override
    public String getVariableAsString(String name) {
        Object value = variables.get(name);
        return value == null ? null : value.toString();
    }

    @Override
    public Integer getVariableAsInt(String name) {
        String value = getVariableAsString(name);
        try {
            return value == null ? null : Integer.valueOf(value.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    @Override
    public Boolean getVariableAsBoolean(String name) {
        String value = getVariableAsString(name);
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value))
            return Boolean.valueOf(value);
        return null;
    }

    @Override
    public Float getVariableAsFloat(String name) {
        String value = getVariableAsString(name);
        try {
            return value == null ? null : Float.valueOf(value.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    @Override
    public Map<String, Object> getVariables() {
        return variables;
    }

    @Override
    public void setVariable(String name, Object value) {
        variables.put(name, value);
    }

    @Override
    public RemoteDesktopClient getClient() {
        return client;
    }

    @Override
    public TokenParserImpl getParser() {
        return TokenParserImpl.getParser();
    }

    @Override
    public TestScriptInterpret getInterpret() {
        return null;
    }

    @Override
    public ScriptManager getScriptManager() {
        return scriptManager;
    }

    @Override
    public ExecutionLog getExecutionLog() {
        return executionLog;
    }
}
