package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import java.util.ArrayDeque;

/**
 * Per-thread pool of exit call entries, so that tracking a result set does not allocate on every call.
 */
class ExitCallEntryFactory {
    private static final int MAX_POOLED = 10;

    private final ArrayDeque<ExitCallEntry> pool = new ArrayDeque<ExitCallEntry>();

    ExitCallEntry acquire() {
        ExitCallEntry entry = pool.poll();
        if (entry == null) {
            entry = new ExitCallEntry();
        }
        entry.reset();
        return entry;
    }

    void release(ExitCallEntry entry) {
        if (pool.size() < MAX_POOLED) {
            pool.push(entry);
        }
    }
}
