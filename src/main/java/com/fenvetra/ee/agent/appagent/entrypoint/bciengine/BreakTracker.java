package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * Circuit breakers by transformation id: a tripped breaker stops the dispatch of the interceptors of that
 * transformation.
 */
public final class BreakTracker {

    public static final int MAX_TRANSFORMATION_ID = 5000;

    public static final boolean[] BREAKER_ARRAY = new boolean[MAX_TRANSFORMATION_ID];

    private BreakTracker() {
    }
}
