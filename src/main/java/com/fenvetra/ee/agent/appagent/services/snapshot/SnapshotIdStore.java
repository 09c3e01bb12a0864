package com.fenvetra.ee.agent.appagent.services.snapshot;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The ids of the business transactions whose hotspot snapshots are requested.
 */
class SnapshotIdStore {

    private volatile Set<Long> ids;

    SnapshotIdStore(Set<Long> initialIds) {
        this.ids = initialIds != null ? new HashSet<Long>(initialIds) : new HashSet<Long>();
    }

    synchronized Set<Long> getIds() {
        return Collections.unmodifiableSet(new HashSet<Long>(ids));
    }

    synchronized void setIds(Set<Long> newIds) {
        ids = newIds != null ? new HashSet<Long>(newIds) : new HashSet<Long>();
    }

    synchronized boolean contains(long id) {
        return ids.contains(id);
    }

    synchronized boolean remove(long id) {
        return ids.remove(id);
    }
}
