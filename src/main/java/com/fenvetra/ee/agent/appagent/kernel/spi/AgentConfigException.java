package com.fenvetra.ee.agent.appagent.kernel.spi;

public class AgentConfigException extends Exception {
    public AgentConfigException(String message) {
        super(message);
    }

    public AgentConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
