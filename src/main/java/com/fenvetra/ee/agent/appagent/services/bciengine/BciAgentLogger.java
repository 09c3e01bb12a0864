package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.util.AgentLogger;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Logger of the instrumentation engine.
 */
public class BciAgentLogger extends AgentLogger {

    public BciAgentLogger() {
        super(Logger.getLogger(BciAgentLogger.class));
    }
}
