package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Call statistics of one downstream target kept in a {@link NodeHashTable}:
 * the target's internal name and detail, the calls, errors and times seen,
 * and the next entry of its bucket.
 */
public class EntryStats {
    public static boolean loopBreak;
    public static boolean flowFlag;
    public static boolean active = true;

    public static final Comparator<EntryStats> STORE_PARAMETER = new Comparator<EntryStats>() {
        public int compare(EntryStats first, EntryStats second) {
            if (first.totalTime != second.totalTime) {
                return first.totalTime < second.totalTime ? -1 : 1;
            }
            return first.count < second.count ? -1 : (first.count == second.count ? 0 : 1);
        }
    };

    EntryStats next;
    final int hash;
    final String key1;
    final String key2;
    final int type;
    private String segmentGuid;
    private String tierName;
    private int count;
    private long totalTime;
    private long totalElapsedTime;
    private int minTime;
    private int maxTime;
    private int errorCount;
    private final Set<String> snapshotIds = new LinkedHashSet<String>();

    EntryStats(EntryStats next, int hash, String key1, String key2, int count, int totalTime, int totalElapsedTime,
            int errorCount, String segmentGuid, String tierName, int type) {
        this.next = next;
        this.hash = hash;
        this.key1 = key1;
        this.key2 = key2;
        this.type = type;
        this.minTime = Integer.MAX_VALUE;
        add(segmentGuid, tierName, count, totalTime, totalElapsedTime, errorCount);
    }

    boolean matches(String key1, String key2) {
        return this.key1.equals(key1) && this.key2.equals(key2);
    }

    void update(String key1, String key2, String segmentGuid, String tierName, int count, int totalTime,
            int totalElapsedTime, int errorCount, SortedEntryList sortedList) {
        sortedList.remove(this);
        add(segmentGuid, tierName, count, totalTime, totalElapsedTime, errorCount);
        sortedList.add(this);
    }

    private void add(String segmentGuid, String tierName, int count, int totalTime, int totalElapsedTime,
            int errorCount) {
        if (segmentGuid != null) {
            this.segmentGuid = segmentGuid;
            snapshotIds.add(segmentGuid);
        }
        if (tierName != null) {
            this.tierName = tierName;
        }
        int calls = Math.max(count, 1);
        int average = totalTime / calls;
        this.count += calls;
        this.totalTime += totalTime;
        this.totalElapsedTime += totalElapsedTime;
        this.errorCount += errorCount;
        minTime = Math.min(minTime, average);
        maxTime = Math.max(maxTime, average);
    }

    public String getInternalName() {
        return key1;
    }

    public String getDetailString() {
        return key2;
    }

    public int getCount() {
        return count;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public int getMinTime() {
        return count == 0 ? 0 : minTime;
    }

    public int getMaxTime() {
        return maxTime;
    }

    public Set<String> getSnapshotIds() {
        return snapshotIds;
    }

    @Override
    public String toString() {
        return key1 + " " + key2 + " count=" + count + " total=" + totalTime + " errors=" + errorCount + " tier="
                + tierName + " segment=" + segmentGuid + " elapsed=" + totalElapsedTime;
    }
}
