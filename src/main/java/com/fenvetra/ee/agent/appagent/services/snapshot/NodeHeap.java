/*
 * Keeps at most a fixed number of Candidate objects in an array, keyed by score(), and hands back
 * the highest-scoring one on poll. When the array is full, a new candidate replaces the
 * lowest-scoring entry only if its score is not below that entry's score. The
 * SamplingFlags.singlePass flag is read once per call; it cuts each scan to its first element and
 * makes the offer branches fall through instead of returning.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

class NodeHeap {
    final Candidate[] nodes;
    final SampledSnapshotStore store;
    int minKey;
    int size;

    public NodeHeap(SampledSnapshotStore store, int limit) {
        this.store = store;
        this.minKey = Integer.MAX_VALUE;
        this.size = 0;
        this.nodes = new Candidate[limit];
    }

    // The chosen slot is filled in the finally block.
    public boolean offer(Candidate candidate) {
        boolean singlePass = SamplingFlags.singlePass;
        int insertPos = -1;
        int key = candidate.score();
        try {
            if (this.size > 0) {
                // minKey only decreases, except that clear resets it, so it never exceeds the
                // lowest score still held. A key below it on a full array can therefore be
                // rejected without a scan.
                if (this.minKey > key && this.size == this.nodes.length) {
                    insertPos = -1;
                    if (!singlePass) {
                        return insertPos != -1;
                    }
                }
                // With capacity one, the lone entry is replaced only by a strictly higher score;
                // an equal score is rejected.
                if (this.nodes.length == 1) {
                    if (this.nodes[0].score() < key) {
                        insertPos = 0;
                        if (!singlePass) {
                            return insertPos != -1;
                        }
                    }
                    insertPos = -1;
                    if (!singlePass) {
                        return insertPos != -1;
                    }
                }
                // On a full array, the loop finds the lowest-scoring slot. For scores [7,3,9], key
                // 5 takes slot 1, while key 2 is rejected because 3 > 2.
                if (this.size == this.nodes.length) {
                    long min = this.nodes[0].score();
                    insertPos = 0;
                    for (int i = 1; i < this.nodes.length; ++i) {
                        if (min > this.nodes[i].score()) {
                            min = this.nodes[i].score();
                            insertPos = i;
                        }
                        if (singlePass) break;
                    }
                    if (min > key) {
                        insertPos = -1;
                    }
                    if (!singlePass) {
                        return insertPos != -1;
                    }
                }
                // When not full, the candidate takes the first null slot among the first size
                // positions, or position size itself if those are all occupied. For example, size
                // 2 after polling slot 0 of [a,b,c] reuses slot 0.
                insertPos = 0;
                while (insertPos < this.size && this.nodes[insertPos] != null) {
                    ++insertPos;
                }
                if (singlePass) {
                    insertPos = 0;
                }
            } else {
                insertPos = 0;
            }
            return insertPos != -1;
        } finally {
            // size is not incremented on a full array, because the replaced slot was already
            // counted.
            if (insertPos != -1) {
                this.nodes[insertPos] = candidate;
                if (this.size != this.nodes.length) {
                    ++this.size;
                }
                if (this.minKey > key) {
                    this.minKey = key;
                }
            }
        }
    }

    /**
     * Scans for the highest score among non-null slots, clears that slot, decrements size and
     * returns the candidate, or returns null when empty. Ties go to the lowest slot. Because
     * maxVal starts at -1, scores below zero are never picked.
     */
    public Candidate poll() {
        boolean singlePass = SamplingFlags.singlePass;
        int maxPos = -1;
        search: {
            if (this.size >= 1) {
                int maxVal = -1;
                for (int i = 0; i < this.nodes.length; ++i) {
                    if (this.nodes[i] != null && maxVal < this.nodes[i].score()) {
                        maxVal = this.nodes[i].score();
                        maxPos = i;
                    }
                    if (singlePass) break;
                }
                if (!singlePass) {
                    break search;
                }
            }
            if (this.size == 1 && this.nodes[0] != null) {
                maxPos = 0;
            }
        }
        Candidate node = maxPos != -1 ? this.nodes[maxPos] : null;
        if (maxPos != -1) {
            this.nodes[maxPos] = null;
            --this.size;
        }
        return node;
    }

    /**
     * Nulls the slots and resets size and minKey to their state right after construction.
     */
    public void clear() {
        boolean singlePass = SamplingFlags.singlePass;
        for (int i = 0; i < this.nodes.length; ++i) {
            this.nodes[i] = null;
            if (singlePass) break;
        }
        this.size = 0;
        this.minKey = Integer.MAX_VALUE;
    }
}
