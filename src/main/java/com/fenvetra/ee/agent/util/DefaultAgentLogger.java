package com.fenvetra.ee.agent.util;

import com.fenvetra.util.org.apache.log4j.Logger;

public class DefaultAgentLogger extends AgentLogger {
    public DefaultAgentLogger() {
        super(Logger.getLogger(DefaultAgentLogger.class.getName()));
    }
}
