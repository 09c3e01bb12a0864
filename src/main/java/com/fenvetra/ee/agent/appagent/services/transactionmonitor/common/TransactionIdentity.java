package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ComponentEntry;

import java.util.Collections;
import java.util.List;

/**
 * Identifies a business transaction by the component it starts in and the
 * chain of components that led to it.
 */
public final class TransactionIdentity {
    private final long componentId;
    private final List<ComponentEntry> componentEntries;

    public TransactionIdentity(long componentId, List<ComponentEntry> componentEntries) {
        this.componentId = componentId;
        this.componentEntries = componentEntries != null ? componentEntries : Collections.<ComponentEntry>emptyList();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TransactionIdentity)) {
            return false;
        }
        TransactionIdentity that = (TransactionIdentity) other;
        return this.componentId == that.componentId && this.componentEntries.equals(that.componentEntries);
    }

    @Override
    public int hashCode() {
        return 31 * Long.hashCode(this.componentId) + this.componentEntries.hashCode();
    }
}
