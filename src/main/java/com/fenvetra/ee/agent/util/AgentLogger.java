package com.fenvetra.ee.agent.util;

import com.fenvetra.util.org.apache.log4j.Logger;

public class AgentLogger extends LoggerAdapter {
    public AgentLogger(Logger logger) {
        super(logger);
    }

    public void log(String message) {
        info(message);
    }
}
