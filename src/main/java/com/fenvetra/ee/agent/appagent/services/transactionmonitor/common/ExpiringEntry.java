package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * An entry of the {@link ExpiringEntryCache}: the entry point a transaction
 * was started for, when it was started and how it ends when it expires.
 */
final class ExpiringEntry {

    final ExpiringEntryCache cache;
    /** the entry point (business transaction) name handed to the expiry handler */
    final String value;
    /** true: the transaction was begun by the caller and is ended as such on expiry */
    final boolean flagged;
    /** true: the transaction runs off the thread that began it */
    final boolean offThread;
    /** when the entry was added, in milliseconds */
    final long timestamp;

    ExpiringEntry(ExpiringEntryCache cache, String value, boolean flagged, boolean offThread, long timestamp) {
        this.cache = cache;
        this.value = value;
        this.flagged = flagged;
        this.offThread = offThread;
        this.timestamp = timestamp;
    }

    public String toString() {
        return "ExpiringEntry[" + value + ", started=" + timestamp + (flagged ? ", flagged" : "")
                + (offThread ? ", off-thread" : "") + "]";
    }
}
