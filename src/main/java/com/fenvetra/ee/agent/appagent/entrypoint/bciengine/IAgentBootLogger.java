package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * Logger usable before the agent's logging is set up.
 */
public interface IAgentBootLogger {

    void warn(String message);

    void warn(String message, Throwable t);
}
