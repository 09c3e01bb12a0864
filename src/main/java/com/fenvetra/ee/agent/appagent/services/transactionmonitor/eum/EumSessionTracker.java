package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class EumSessionTracker {
    private volatile Set<Long> tracked = Collections.emptySet();
    private Set<Long> pending;

    public synchronized void beginPending() {
        this.pending = new HashSet<Long>(this.tracked);
    }

    public synchronized void setTracked(long btId, boolean enabled) {
        if (this.pending == null) {
            beginPending();
        }
        if (enabled) {
            this.pending.add(btId);
        } else {
            this.pending.remove(btId);
        }
    }

    public synchronized void commitPending() {
        if (this.pending != null) {
            this.tracked = Collections.unmodifiableSet(this.pending);
            this.pending = null;
        }
    }

    public boolean isTracked(long btId) {
        return this.tracked.contains(btId);
    }
}
