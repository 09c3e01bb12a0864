/*
 * Maps node indexes to HotspotEntry objects through a two-level table of 64 segments of 16384
 * slots each, with each segment created on first use. Entries are also grouped by a bucket key and
 * a frame key in a CacheMap of KeyBucket objects. put negates the incoming index, finds or creates
 * the entry for the key pair, records the index on it and stores the entry in its slot. get and
 * findEntry read a slot back by its non-negative index, size counts entries across buckets, and
 * iterator passes the bucket collection to NestedSnapshotIterator.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.util.javaspecific.CacheMap;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class SnapshotIndex {
    private static final int SEGMENT_SIZE = 16384;
    private static final int SEGMENT_SHIFT = 14;
    private static final int SEGMENT_MASK = 16383;
    private static final int SEGMENT_COUNT = 0x40;
    private static final int MAX_INDEX = 0x100000;
    private final ConcurrentHashMap<String, KeyBucket> keyBuckets = new CacheMap<>(2048);
    private final HotspotEntry[][] segments = new HotspotEntry[64][];
    private int highestIndex = -1;
    private final SnapshotManager2 snapshotManager;

    public SnapshotIndex(SnapshotManager2 snapshotManager) {
        this.snapshotManager = snapshotManager;
    }

    /**
     * Returns false when the negated index is 1048576 or more. For example, nodeIndex -20000 gives
     * index 20000, segment 1 (20000 >> 14) and offset 3616 (20000 & 16383).
     */
    public boolean put(int nodeIndex, String bucketKey, String frameKey) {
        // node indexes arrive negated
        int index = -nodeIndex;
        if (index >= 1048576) {
            return false;
        }
        int segmentIndex = index >> 14;
        int ofs = index & 0x3FFF;
        HotspotEntry[] segment = this.segments[segmentIndex];
        if (segment == null) {
            segment = new HotspotEntry[16384];
            this.segments[segmentIndex] = segment;
        }
        HotspotEntry entry = this.find(bucketKey, frameKey);
        if (entry == null) {
            KeyBucket bucket = this.keyBuckets.get(bucketKey);
            if (bucket == null) {
                // Calling putIfAbsent and then get means concurrent callers that race to create
                // the same bucket all end up using the single bucket the map kept.
                this.keyBuckets.putIfAbsent(bucketKey, new KeyBucket(bucketKey, this.snapshotManager));
                bucket = this.keyBuckets.get(bucketKey);
            }
            entry = bucket.getOrCreate(frameKey);
            entry.record(index);
            // A nonzero HotspotEntry.dualRecord makes a newly found or created entry record the
            // index twice.
            if (HotspotEntry.dualRecord != 0) {
                entry.record(index);
            }
        } else {
            entry.record(index);
        }
        segment[ofs] = entry;
        this.highestIndex = Math.max(index, this.highestIndex);
        return true;
    }

    public boolean register(int nodeIndex, String className, String methodName) {
        // Forces the index negative so that put turns it back into its absolute value; for
        // example, 5 and -5 both land in slot 5.
        return this.put(-Math.abs(nodeIndex), className, methodName);
    }

    public HotspotEntry findEntry(int nodeIndex) {
        // Rejects negative indexes and anything from 1048576 up before calling get, which does no
        // range check itself.
        return nodeIndex < 0 || nodeIndex >= MAX_INDEX ? null : this.get(nodeIndex);
    }

    public int size() {
        int count = 0;
        // Counts distinct entries held in buckets, not filled slots, since several slots can share
        // one entry.
        for (KeyBucket bucket : this.keyBuckets.values()) {
            count += bucket.getEntries().size();
        }
        return count;
    }

    public int getHighestIndex() {
        return this.highestIndex;
    }

    public HotspotEntry find(String bucketKey, String frameKey) {
        KeyBucket bucket = this.keyBuckets.get(bucketKey);
        if (bucket == null) {
            return null;
        }
        return bucket.find(frameKey);
    }

    public HotspotEntry get(int nodeIndex) {
        HotspotEntry[] segment = this.segments[nodeIndex >> 14];
        if (segment == null) {
            return null;
        }
        return segment[nodeIndex & 0x3FFF];
    }

    public Iterator<HotspotEntry> iterator() {
        return new NestedSnapshotIterator(this.keyBuckets.values());
    }
}
