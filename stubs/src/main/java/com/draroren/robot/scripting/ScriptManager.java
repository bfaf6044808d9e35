/*
 * Stand-in for the Robot host, which can't be had: the host's script manager, and a runner of
 * Java scripts in place of the host's script interpreter.
 */
package com.draroren.robot.scripting;

import com.draroren.robot.remoteclient.RemoteDesktopClient;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Creates the contexts of script runs and runs Java scripts.
 */
public class ScriptManager {

    private final RemoteDesktopClient client;

    /**
     * Creates a script manager of scripts working with the desktop client.
     */
    public ScriptManager(RemoteDesktopClient client) {
        this.client = client;
    }

    /** Creates a new context with this manager's desktop client. */
    public ScriptingContext createDefaultContext() {
        return new ScriptingContextImpl(this, client);
    }

    /**
     * Runs one script call in the context. The script gets the parameters through
     * {@link ParametrizedTestScript#setParameters(Map)}, then as context variables for this call only.
     * @param call the script class name followed by the parameters, as
     * <code>"&lt;class name&gt; name=value ..."</code>.
     * @param ctx the context to run the script in.
     * @throws IllegalArgumentException if a parameter is malformed or the script rejects it.
     * @throws ReflectiveOperationException if the script can't be created.
     */
    public void run(String call, ScriptingContext ctx) throws ReflectiveOperationException {
        String[] parts = call.trim().split("\\s+");
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq <= 0)
                throw new IllegalArgumentException("Parameter \"" + parts[i] + "\" is not name=value");
            params.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
        }
        DefaultJavaTestScript script = (DefaultJavaTestScript) Class.forName(parts[0]).getDeclaredConstructor().newInstance();
        script.setContext(ctx);
        if (script instanceof ParametrizedTestScript)
            ((ParametrizedTestScript) script).setParameters(params);
        ctx.getVariables().putAll(params);
        try {
            script.test();
        } finally {
            ctx.getVariables().keySet().removeAll(params.keySet());
        }
    }

    /**
     * Runs script calls against a desktop image, in order and in one shared context, and prints
     * the context variables after each call.
     * @param args the desktop image file, then one argument a call:
     * <code>"&lt;class name&gt; name=value ..."</code>.
     */
    public static void main(String[] args) throws Exception {
        BufferedImage desktop = args.length < 1 ? null : ImageIO.read(new File(args[0]));
        if (desktop == null) {
            System.err.println("Usage: ScriptManager <desktop image> [\"<script class> name=value ...\" ...]");
            System.exit(2);
        }
        ScriptManager manager = new ScriptManager(new RemoteDesktopClient(desktop));
        ScriptingContext ctx = manager.createDefaultContext();
        for (int i = 1; i < args.length; i++) {
            System.out.println("# " + args[i]);
            try {
                manager.run(args[i], ctx);
            } catch (IllegalArgumentException ex) {
                System.out.println("ERROR: " + ex.getMessage());
                continue;
            }
            for (Map.Entry<String, Object> e : new TreeMap<String, Object>(ctx.getVariables()).entrySet())
                System.out.println(e.getKey() + "=" + e.getValue());
        }
    }
}
