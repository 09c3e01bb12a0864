package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Takes the entries that a trace queue reports while tracing is on.
 */
public interface TraceProvider {

    void process(Object entry, String tag);

    default void trace(Object entry, String tag) {
        process(entry, tag);
    }
}
