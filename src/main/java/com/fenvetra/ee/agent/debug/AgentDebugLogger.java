package com.fenvetra.ee.agent.debug;

import com.fenvetra.ee.agent.debug.events.AgentDebugEvent;
import com.fenvetra.util.org.apache.log4j.Logger;

public class AgentDebugLogger {
    private static final Logger logger = Logger.getLogger(AgentDebugLogger.class.getName());

    public void log(AgentDebugEvent event) {
        logger.info(event.toString());
    }
}
