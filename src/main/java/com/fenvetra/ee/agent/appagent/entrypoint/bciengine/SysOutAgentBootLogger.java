package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

import java.io.PrintStream;

/**
 * Boot logger that writes to the standard output.
 */
public class SysOutAgentBootLogger implements IAgentBootLogger {

    private final PrintStream out = System.out;

    public void warn(String message) {
        out.println("WARN " + message);
    }

    public void warn(String message, Throwable t) {
        warn(message);
        if (t != null) {
            t.printStackTrace(out);
        }
    }
}
