/*
 * Groups HotspotEntry objects under one key, indexed by a hash key in a CacheMap created with
 * capacity 32. Each new entry is built with this bucket's key and manager.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.util.javaspecific.CacheMap;

import java.util.Collection;
import java.util.concurrent.ConcurrentMap;

class KeyBucket {

    private final String key;

    private final ConcurrentMap<String, HotspotEntry> entries = new CacheMap<String, HotspotEntry>(32);

    private final SnapshotManager2 manager;

    KeyBucket(final String key, final SnapshotManager2 manager) {
        this.key = key;
        this.manager = manager;
    }

    HotspotEntry get(final String hashKey) {
        return entries.get(hashKey);
    }

    /**
     * putIfAbsent keeps the first entry stored, so concurrent callers get the same instance; a
     * fresh HotspotEntry is still built on every call and dropped when one already exists.
     */
    HotspotEntry getOrCreate(final String hashKey) {
        entries.putIfAbsent(hashKey, new HotspotEntry(key, hashKey, manager));
        return entries.get(hashKey);
    }

    HotspotEntry find(final String hashKey) {
        return entries.get(hashKey);
    }

    /**
     * Same live view of the map values as values().
     */
    public Collection<HotspotEntry> getEntries() {
        return entries.values();
    }

    public Collection<HotspotEntry> values() {
        return entries.values();
    }
}
