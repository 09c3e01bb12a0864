package com.fenvetra.ee.agent.util;

import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Reports class loading problems of a service class loader to a logger.
 */
public class LoggerErrorListener extends LoggerAdapter {
    public LoggerErrorListener(Logger logger) {
        super(logger);
    }
}
