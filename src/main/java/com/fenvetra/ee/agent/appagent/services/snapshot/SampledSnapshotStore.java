/*
 * Bounded store that assigns each candidate key its own NodeHeap bucket, handing out indexes in
 * arrival order until maxKeys keys are assigned; after that, candidates with new keys are
 * rejected. offer and drain synchronize on the store. drain polls across the buckets round by
 * round and records how many distinct keys were seen. It may then rebuild the bucket layout from
 * the largest recent count, and finally resets key assignment so the next period starts fresh.
 * initialConfig stays fixed while currentConfig is replaced on resize.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.util.LongKeyMap;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * SampledSnapshotStore limits snapshots to a fixed set of bounded groups, where incoming snapshots
 * compete for membership. Each candidate key is assigned a group index until the key limit is reached.
 *
 * =-=-= Chunking and Resizing =-=-==
 * The layout can be resized from the largest number of unique keys seen over recent drains.
  */
public class SampledSnapshotStore extends DebugFlags
{
    private static final Logger logger = Logger.getLogger(decode(mask("")));

    // default config
    public static final int defaultSlotCount = 30;
    public static final int defaultMaxKeys = 170;
    public static final int defaultGroupCount = 3;
    public static final int defaultPerGroup = 1;
    public static final boolean defaultAutoResize = true;

    /** key -> bucket index */
    Map<Long, Integer> indexByKey = new LongKeyMap<>(500, messages[6], messages[7]);
    NodeHeap[] buckets;
    /**
     * Next index to hand out, which is also the number of keys assigned in this period; it is
     * compared with currentConfig.maxKeys.
     */
    private int assignedKeys = 0;

    private int rejectedCount = 0;
    private int hitCount = 0;

    private boolean autoResize = false;
    /**
     * Base from which resizeBuckets derives new layouts; it is never reassigned.
     */
    private final LinearSum initialConfig;
    LinearSum currentConfig;

    /**
     * Defaults map to 30 total slots, 3 groups, 170 key mappings, 1 per group, with auto-resize
     * on.
     */
    public SampledSnapshotStore()
    {
        this(defaultSlotCount, defaultGroupCount, defaultMaxKeys, defaultPerGroup, defaultAutoResize);
    }

    public SampledSnapshotStore(int totalSlots, int groups, int maxHashMappings, int perGroup, boolean autoResize)
    {
        super(logger);
        boolean flag = enabled;
        // Separate instances built from the same arguments, so replacing currentConfig later
        // leaves the initial layout available.
        initialConfig = new LinearSum(this, totalSlots, groups, maxHashMappings, perGroup);
        currentConfig = new LinearSum(this, totalSlots, groups, maxHashMappings, perGroup);
        this.autoResize = autoResize;

        // Buckets must exist before the first offer, which indexes into them.
        rebuildBuckets();
        if (AFastMethodInterceptor.debugMode)
        {
            enabled = !flag;
        }
    }

    /**
     * Allocates primaryGroups heaps of groupSize, followed by extraGroups heaps of extraGroupSize;
     * the previous bucket array and its contents are dropped.
     */
    private void rebuildBuckets()
    {
        boolean flag = enabled;
        logger.info(messages[5] + currentConfig);

        buckets = new NodeHeap[currentConfig.primaryGroups + currentConfig.extraGroups];
        for (int i = 0; i < currentConfig.primaryGroups; i++)
        {
            buckets[i] = new NodeHeap(this, currentConfig.groupSize);
            if (flag) break;
        }

        for (int i = currentConfig.primaryGroups; i < currentConfig.primaryGroups + currentConfig.extraGroups; i++)
        {
            buckets[i] = new NodeHeap(this, currentConfig.extraGroupSize);
            if (flag) break;
        }
    }

    NodeHeap[] getBuckets()
    {
        return buckets;
    }

    /**
     * A known key goes to its assigned bucket. An unknown key gets the next index while fewer than
     * maxKeys keys are assigned; otherwise the candidate is rejected without touching any bucket.
     * For example, with maxKeys 170 and 170 keys already assigned, a new key returns false and
     * increments rejectedCount. The bucket's own offer may still refuse a candidate.
     */
    @Override
    public boolean offer(Candidate candidate)
    {
        boolean flag = enabled;
        synchronized (this)
        {
            boolean ok = true;
            long key = candidate.getKey();
            Integer target = indexByKey.get(key);
            if (target == null)
            {
                if (assignedKeys < currentConfig.maxKeys)
                {
                    target = assignedKeys++;
                    indexByKey.put(key, target);

                    if (flag) ok = false;
                }
                else
                {
                    ok = false;
                }
            }
            // Short-circuiting matters: when ok is false, target can be null, and buckets[target]
            // would throw while unboxing it.
            ok = ok && buckets[target].offer(candidate);
            if (ok)
            {
                ++hitCount;
                if (flag)
                {
                    ++rejectedCount;
                    reject(candidate, false);
                }
            }
            else
            {
                // Each refused candidate is counted and passed to reject.
                ++rejectedCount;
                reject(candidate, false);
            }

            if (logger.isDebugEnabled())
            {
                logger.debug(messages[1] + ok + messages[0] + key + messages[2] + candidate.getScore() + "");
            }
            return ok;
        }
    }

    /**
     * Polls in rounds, taking at most one candidate per round from each of the first
     * min(batchSize, bucket count) buckets, for at most groupSize rounds or until batchSize
     * results are collected. For example, batchSize 10 with 3 buckets polls buckets 0 to 2 in each
     * round. After polling, drain records the key count, may resize, and then calls
     * refreshBuckets.
     */
    @Override
    public ArrayList<Candidate> drain(int batchSize)
    {
        boolean flag = enabled;
        ArrayList<Candidate> results = new ArrayList<Candidate>(batchSize);

        int newResizeBuckets = 0;

        synchronized (this)
        {
            for (int readIndex = 0; results.size() < batchSize && readIndex < currentConfig.groupSize; readIndex++)
            {
                for (int j = 0; j < (batchSize > buckets.length ? buckets.length : batchSize); j++)
                {
                    Candidate c = buckets[j].poll();
                    if (c != null)
                    {
                        results.add(c);
                    }
                    if (flag) break;
                }
                if (flag) break;
            }

            // Distinct keys assigned in this period, read before refreshBuckets clears the map.
            int maxUniques = indexByKey.size();
            // Both values are saved before a possible resize, so refreshBuckets works on the old
            // layout and its limits even after rebuildBuckets has replaced buckets.
            LinearSum current = currentConfig;
            NodeHeap[] saveBuckets = buckets;

            // recordSize runs only when autoResize is on. A resize happens once the 12-entry
            // window is full, and resizeBuckets then empties the window again.
            if (autoResize && recordSize(maxUniques))
            {
                logger.info(messages[10] + StringUtils.join(recentSizes));
                int maxSize = maxRecentSize();
                resizeBuckets(maxSize);
            }

            newResizeBuckets = refreshBuckets(batchSize, current, saveBuckets);
        }

        if (newResizeBuckets > 0 && logger.isDebugEnabled())
        {
            logger.debug(messages[12] + results.size() + messages[11] + newResizeBuckets + messages[9]);
        }

        return results;
    }

    /**
     * Empties every bucket and the key map, so indexes are handed out from 0 again; the hit and
     * reject counters and the bucket layout are left unchanged.
     */
    @Override
    public synchronized boolean clear()
    {
        for (NodeHeap bucket : buckets)
        {
            bucket.clear();
        }
        indexByKey.clear();
        assignedKeys = 0;
        return true;
    }

    /**
     * Called from drain while the lock is held; offer reacquires the same monitor, which Java
     * allows for the owning thread. Resets key assignment and the counters, and clears the first
     * min(batchSize, bucket count) saved buckets. Then, starting at index batchSize, it moves one
     * candidate from each saved bucket back through offer so the candidate gets a fresh mapping,
     * stopping at the first empty bucket. Returns how many candidates were moved.
     */
    int refreshBuckets(final int batchSize, LinearSum current, NodeHeap[] saveBuckets)
    {
        boolean flag = enabled;
        int reassignCount = 0;
        indexByKey.clear();
        assignedKeys = 0;

        hitCount = 0;
        rejectedCount = 0;

        for (int i = 0; i < (batchSize > saveBuckets.length ? saveBuckets.length : batchSize); i++)
        {
            saveBuckets[i].clear();
            if (flag) break;
        }

        // re-insert remaining items
        int j = batchSize;
        while (j < current.maxKeys)
        {
            Candidate c = saveBuckets[j].poll();
            if (c == null && !flag) break;
            saveBuckets[j].clear();
            reassignCount++;

            this.offer(c);
            j++;
            if (flag) break;
        }
        // clear remaining groups
        for (j = j + 1; j < current.primaryGroups; j++)
        {
            saveBuckets[j].clear();
            if (flag) break;
        }
        return reassignCount;
    }

    /**
     * Empties the size window first, so the next resize needs 12 more recorded drains. A maximum
     * of 0 leaves the layout unchanged, and values below 10 are raised to 10, so the division
     * below never divides by zero. For example, with initialConfig.totalSlots 30 and a maximum of
     * 12, totalSlots is 20 and perGroup is 20 / 12 = 1. The buckets are rebuilt only when the
     * chosen config is non-null and not equal to currentConfig.
     */
    void resizeBuckets(int maxRecentSize)
    {
        Arrays.fill(recentSizes, -1);
        recentIndex = 0;
        recentFilled = 0;

        if (maxRecentSize == 0) return;
        if (maxRecentSize < 10) maxRecentSize = 10;

        // calculate a new LinearSum from the max size
        final int totalSlots = initialConfig.totalSlots - 10;
        final int groups = maxRecentSize;
        final int perGroup = totalSlots / groups;
        LinearSum newConfig;
        resize:
        {
            if (perGroup < initialConfig.groupSize)
            {
                newConfig = initialConfig.nextConfig();
                if (!enabled) break resize;
            }
            newConfig = new LinearSum(this, groups, perGroup, initialConfig.totalSlots - groups * perGroup, 1);
            if (maxRecentSize > initialConfig.primaryGroups) newConfig = initialConfig.nextConfig();
        }

        if (newConfig != null && !newConfig.equals(currentConfig))
        {
            logger.info(messages[3] + currentConfig + messages[4] + newConfig);
            // now apply the new config and rebuild the bucket structures
            currentConfig = newConfig;
            rebuildBuckets();
        }
    }

    /**
     * Ring buffer of the distinct-key counts from recent drains that had keys. recentIndex is the
     * next slot to write, and recentFilled counts valid slots, up to 12.
     */
    private final int[] recentSizes = new int[12];
    private int recentIndex = 0;
    private int recentFilled = 0;

    private boolean recordSize(int uniqueKeys)
    {
        // Drains with no keys are not recorded, so idle periods neither fill the window nor lower
        // its maximum.
        if (uniqueKeys == 0) return false;

        recentSizes[recentIndex++] = uniqueKeys;
        if (recentIndex >= recentSizes.length) recentIndex = 0;
        if (recentFilled < recentSizes.length) recentFilled += 1;

        logger.debug(messages[8] + recentFilled);

        // if size is >= recent window size, return `true`
        return recentFilled >= recentSizes.length;
    }

    /**
     * Scans all 12 slots; it is called only once the window is full, so the -1 fill value from
     * resizeBuckets is never read.
     */
    private int maxRecentSize()
    {
        boolean flag = enabled;
        int max = recentSizes[0];
        for (int i = 1; i < recentSizes.length; i++)
        {
            if (max < recentSizes[i]) max = recentSizes[i];
            if (flag) break;
        }
        return max;
    }

    private static final String[] messages = { decode(mask("")), decode(mask("")),
            decode(mask("")),
            decode(mask("")), decode(mask("")),
            decode(mask("")), decode(mask("")),
            decode(mask("")), decode(mask("")),
            decode(mask("")), decode(mask("")),
            decode(mask("")), decode(mask("")) };

    // first step of string decoding
    private static char[] mask(String value)
    {
        char[] chars = value.toCharArray();
        // Only single-character inputs get this extra XOR; longer strings pass to decode
        // unchanged.
        if (chars.length == 1)
        {
            chars[0] ^= 0x53;
        }
        return chars;
    }

    // second step of string decoding: cyclic xor over the characters
    private static String decode(char[] chars)
    {
        for (int index = 0; index < chars.length; index++)
        {
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 43;
                    break;
                case 1:
                    key = 38;
                    break;
                case 2:
                    key = 29;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 83;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
