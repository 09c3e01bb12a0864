package com.fenvetra.ee.agent.appagent.kernel.spi;

public class AgentStopException extends Exception {
    public AgentStopException(String message) {
        super(message);
    }

    public AgentStopException(String message, Throwable cause) {
        super(message, cause);
    }
}
