package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Creates the map of a thread's JDBC calls in progress, keyed by the identity of the JDBC object.
 */
final class EntryMapFactory {

    private EntryMapFactory() {
    }

    static Map<Object, ExitCallEntry> createMap() {
        return new IdentityHashMap<Object, ExitCallEntry>();
    }
}
