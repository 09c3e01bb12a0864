package com.fenvetra.ee.agent.appagent.services;

/**
 * Log policies for exceptions: log each, log the first of a kind only, or log none.
 */
final class LogPolicy {

    static final int LOG_ALL = 0;
    static final int LOG_FIRST = 1;

    private static volatile int defaultPolicy = LOG_ALL;

    private LogPolicy() {
    }

    static int getDefaultPolicy() {
        return defaultPolicy;
    }
}
