package com.fenvetra.ee.agent.appagent.services.snapshot;

/**
 * Sizes of the request segments that one business transaction sent, split by whether they were delayed deep dives.
 */
class SegmentSizeStats {

    private long count;
    private long totalBytes;
    private long maxBytes;
    private long delayedCount;
    private long delayedBytes;

    SegmentSizeStats(AccessMarker marker) {
    }

    synchronized void add(long sizeInBytes, boolean delayedDeepDive) {
        count++;
        totalBytes += sizeInBytes;
        maxBytes = Math.max(maxBytes, sizeInBytes);
        if (delayedDeepDive) {
            delayedCount++;
            delayedBytes += sizeInBytes;
        }
    }

    synchronized long getAverage() {
        return count == 0 ? 0 : totalBytes / count;
    }

    @Override
    public synchronized String toString() {
        return "count=" + count + ", average=" + getAverage() + ", max=" + maxBytes
                + ", delayed=" + delayedCount + ", delayedBytes=" + delayedBytes;
    }
}
