package com.fenvetra.ee.agent.util;

import com.fenvetra.util.org.apache.log4j.Logger;

public class SimpleAgentLogger extends AgentLogger {
    public SimpleAgentLogger() {
        super(Logger.getLogger(SimpleAgentLogger.class.getName()));
    }
}
