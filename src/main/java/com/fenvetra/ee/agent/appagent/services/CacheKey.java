package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The agent configuration handle of one interception: whether exit calls and snapshots are collected, and the
 * exit calls cached while it is active. Invalidated when the configuration provider changes.
 */
public class CacheKey {

    public static final int MAX_CACHED_EXIT_CALLS = 100;

    public static boolean dataByTransactionId;

    private volatile boolean enabled = true;
    private volatile boolean valid = true;
    private final List<ExitCallContext> exitCalls = new ArrayList<ExitCallContext>();

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled && valid;
    }

    public boolean isActive() {
        return isEnabled();
    }

    public boolean isSnapshotEnabled() {
        return isEnabled();
    }

    public void invalidate(boolean keepEnabled) {
        valid = false;
        enabled = keepEnabled;
        synchronized (exitCalls) {
            exitCalls.clear();
        }
    }

    public void put(ExitCallContext exitCall) {
        if (exitCall == null || !isEnabled()) {
            return;
        }
        synchronized (exitCalls) {
            if (exitCalls.size() < MAX_CACHED_EXIT_CALLS) {
                exitCalls.add(exitCall);
            }
        }
    }

    public void store(ExitCallContext exitCall) {
        put(exitCall);
    }
}
