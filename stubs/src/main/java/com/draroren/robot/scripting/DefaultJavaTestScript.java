/*
 * Stand-in for the Robot host, which can't be had: the base class of scripts written in Java.
 */
package com.draroren.robot.scripting;

import java.io.IOException;
import java.util.logging.Level;

/**
 * A script written in Java. The runner sets its context, then calls {@link #test()}.
 */
public abstract class DefaultJavaTestScript {

    private ScriptingContext context;

    /** Returns the context the script runs in. */
    public ScriptingContext getContext() {
        return context;
    }

    /** Sets the context the script runs in. */
    public void setContext(ScriptingContext context) {
        this.context = context;
    }

    /**
     * Logs a message of the script; the stand-in prints it as <code>LEVEL: message</code>.
     * @throws IOException if the log can't be written.
     */
    public void log(String message, Level level) throws IOException {
        System.out.println(level.getName() + ": " + message);
    }

    /** Runs the script. */
    public abstract void test();
}
