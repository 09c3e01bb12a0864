package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * Holds the namespace registry that the interceptors of the agent share.
 */
public final class MatcherFactory {

    private static final PointcutMatcher INSTANCE = new PointcutMatcher();

    private MatcherFactory() {
    }

    public static PointcutMatcher getInstance() {
        return INSTANCE;
    }
}
