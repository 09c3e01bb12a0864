package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Logger of the engine's transformation tasks.
 */
final class BciLogging {

    private static final Logger logger = Logger.getLogger(BciLogging.class);

    private BciLogging() {
    }

    static Logger getLogger() {
        return logger;
    }
}
