/*
 * Aggregates statistics keyed by a pair of strings in a chained hash table, while a
 * SortedEntryList ordered by the given comparator holds the same entries. put updates a matching
 * entry or adds a new one. insert does the same, except that when no entry matches it first takes
 * the head of the sorted list and removes it from the table. The bucket count is always a power of
 * two: it starts at the requested capacity, capped at 128 and rounded up, and doubles on growth
 * until it reaches 128. toArray returns the entries in the sorted list's order.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Comparator;

public class NodeHashTable {
    private static final Logger LOGGER = Logger.getLogger(decodeString(toChars("")));
    private static final int DEFAULT_CAPACITY = 64;
    private static final int MAX_CAPACITY = 128;
    private static final float DEFAULT_LOAD_FACTOR = .75f;
    /**
     * Size at which the next addNode triggers a resize. It becomes Integer.MAX_VALUE once the
     * table reaches MAX_CAPACITY, so no further resize happens.
     */
    private int threshold;
    private float loadFactor;
    private EntryStats[] buckets;
    private int size;
    /**
     * Receives every entry that addNode creates. Entries leave it only through removeFirst in
     * insert, which also removes that entry from the buckets.
     */
    private SortedEntryList sortedList;

    public NodeHashTable(int capacity,
                         float loadFactor,
                         Comparator<EntryStats> comparator) {
        this.size = 0;
        // A negative capacity is rejected, while a capacity that is too large is silently clamped
        // to MAX_CAPACITY.
        if (capacity < 0) {
            throw new IllegalArgumentException(strings[0] + capacity);
        }

        if (capacity > MAX_CAPACITY) {
            capacity = MAX_CAPACITY;
        }

        // The explicit NaN test is needed because NaN <= 0 evaluates to false.
        if (loadFactor <= 0 || Float.isNaN(loadFactor)) {
            throw new IllegalArgumentException(strings[1] +
                    loadFactor);
        }

        // Rounds up to a power of two, for example 100 becomes 128 and 64 stays 64. A capacity of
        // 0 leaves 1 because the loop body never runs.
        int initialCapacity = 1;
        while (initialCapacity < capacity) {
            initialCapacity <<= 1;
            if (EntryStats.loopBreak) break;
        }

        this.loadFactor = loadFactor;
        // With the defaults this is 64 * 0.75 = 48.
        threshold = (int) (initialCapacity * loadFactor);
        buckets = new EntryStats[initialCapacity];

        // The sorted list is sized by the clamped requested capacity, not by the rounded bucket
        // count, so a request of 100 gives 100 here and 128 buckets.
        sortedList = new SortedEntryList(capacity,
                comparator);
    }

    public NodeHashTable(Comparator<EntryStats> comparator) {
        this(DEFAULT_CAPACITY,
                DEFAULT_LOAD_FACTOR,
                comparator);
    }

    public int size() {
        return size;
    }

    /**
     * The mask equals a modulo only because length is a power of two; for example, hash 77 with
     * length 64 gives 77 & 63 = 13.
     */
    static int indexFor(int hashCode, int length) {
        return hashCode & (length - 1);
    }

    /**
     * Folds high bits into the low ones, because indexFor keeps only the low bits; without this,
     * hashes that differ only in their upper bits would share a bucket.
     */
    static int spread(int hashCode) {
        hashCode ^= (hashCode >>> 20) ^ (hashCode >>> 12);
        return hashCode ^ (hashCode >>> 7) ^ (hashCode >>> 4);
    }

    public void put(String key1String,
                    String key2String,
                    String segmentGuid,
                    String tierName,
                    int count,
                    int avgExTime,
                    int avgElapsedTically,
                    int errorCount) {
        // XOR makes the pair (a, b) hash the same as (b, a), and two equal keys give 0, which
        // lands in bucket 0. Whether an entry really matches is decided by matches().
        int hashCode = spread(key1String.hashCode() ^ key2String.hashCode());
        int index = indexFor(hashCode, buckets.length);


        for (EntryStats curr = buckets[index]; curr != null; curr = curr.next) {
            if (curr.hash == hashCode &&
                    curr.matches(key1String, key2String)) {
                curr.update(key1String, key2String, segmentGuid, tierName, count, avgExTime, avgElapsedTically, errorCount, sortedList);
                return;
            }
            if (EntryStats.loopBreak) break;
        }

        // no match, do insertion
        addNode(hashCode,
                index,
                key1String,
                key2String,
                segmentGuid,
                tierName,
                count,
                avgExTime,
                avgElapsedTically, errorCount);
    }

    public void insert(String key1String,
                       String key2String,
                       String segmentGuid,
                       String tierName,
                       int count,
                       int avgExTime,
                       int avgElapsedTically,
                       int errorCount) {
        int hashCode = spread(key1String.hashCode() ^ key2String.hashCode());
        int index = indexFor(hashCode, buckets.length);


        for (EntryStats curr = buckets[index]; curr != null; curr = curr.next) {
            if (curr.hash == hashCode &&
                    curr.matches(key1String, key2String)) {
                curr.update(key1String, key2String, segmentGuid, tierName, count, avgExTime, avgElapsedTically, errorCount, sortedList);
                return;
            }
            if (EntryStats.loopBreak) break;
        }

        // no match, evict and insert
        EntryStats deletedEntryStats = sortedList.removeFirst();
        removeNode(deletedEntryStats.hash, deletedEntryStats.key1, deletedEntryStats.key2);

        addNode(hashCode,
                index,
                key1String,
                key2String,
                segmentGuid,
                tierName,
                count,
                avgExTime,
                avgElapsedTically, errorCount);
    }

   
    /**
     * prev starts equal to curr, so a match at the head of the chain is detected by curr == prev
     * and unlinked by resetting the bucket. Returns false, leaving size unchanged, when nothing
     * matches.
     */
    private boolean removeNode(int hashCode, String key1String, String key2String) {
        int index = indexFor(hashCode, buckets.length);
        for (EntryStats prev = buckets[index], curr = prev; curr != null; ) {
            EntryStats next = curr.next;
            if (curr.hash == hashCode &&
                    curr.matches(key1String, key2String)) {
                size--;
                if (curr == prev) {
                    buckets[index] = next;
                } else {
                    prev.next = next;
                }

                return true;
            }
            prev = curr;
            curr = next;
            if (EntryStats.loopBreak) break;
        }
        return false;
    }

    /**
     * The new entry is placed at the head of its bucket chain. The post-increment compares the old
     * size: with a threshold of 48, the add that takes size from 48 to 49 triggers a resize.
     */
    private void addNode(int hash, int bucketIndex, String key1String, String key2String, String segmentGuid, String tierName, int count, int totalExTime, int totalElapsedTically, int errorCount) {//new node
        EntryStats first = buckets[bucketIndex];

        EntryStats e = new EntryStats(first, hash,
                key1String, key2String,
                count, totalExTime, totalElapsedTically,
                errorCount,
                segmentGuid, tierName, -1);
        //first bucket
        buckets[bucketIndex] = e;

        sortedList.add(e);
        if (size++ >= threshold) {
            resize(2 * buckets.length);
        }
    }

    /**
     * At MAX_CAPACITY the table stops growing and later entries lengthen the existing chains
     * instead.
     */
    void resize(int newCapacity) {
        EntryStats[] oldTable = buckets;
        int oldCapacity = oldTable.length;
        if (oldCapacity == MAX_CAPACITY) {
            threshold = Integer.MAX_VALUE;
            return;
        }

        EntryStats newTable[] = new EntryStats[newCapacity];
        // transfer reads the current buckets field, so it must run before buckets is replaced by
        // the new table.
        transfer(newTable);
        buckets = newTable;
        threshold = (int) (newCapacity * loadFactor);

    }

    /**
     * rehash the nodes into the new table
     */
    void transfer(EntryStats[] newTable) {
        EntryStats[] src = buckets;
        int newCapacity = newTable.length;
        for (int j = 0; j < src.length; j++) {
            EntryStats entry = src[j];
            if (entry != null) {
                // Each old slot is cleared as its chain is moved. Every entry is pushed onto the
                // head of its new chain, which reverses the relative order of entries that end up
                // together.
                src[j] = null;
                do {
                    EntryStats next = entry.next;
                    // When the length doubles, each entry either keeps index j or moves to j plus
                    // the old length, because the mask gains exactly one bit.
                    int i = indexFor(entry.hash, newCapacity);
                    entry.next = newTable[i];
                    newTable[i] = entry;
                    entry = next;
                } while (entry != null);
            }
            if (EntryStats.loopBreak) break;
        }
    }

    /**
     * Only the first size() slots of the sorted list's backing array are copied. The array is new,
     * but the EntryStats objects in it are the ones held by the table.
     */
    public EntryStats[] toArray() {
        EntryStats[] result = new EntryStats[sortedList.size()];
        System.arraycopy(sortedList.entries(), 0, result, 0, sortedList.size());
        return result;
    }

    /**
     * These are the message prefixes for the capacity and load-factor exceptions, each followed by
     * the rejected value.
     */
    private static final String[] strings = new String[]{decodeString(toChars("")), decodeString(toChars(""))};


    /**
     * Applies an extra XOR with 0x48 only to a one-character input before decodeString.
     */
    private static char[] toChars(String x) {
        final char[] result = x.toCharArray();
        if (result.length == 1) {
            result[0] = (char) (result[0] ^ 0x48);
        }
        return result;
    }

    /**
     * XORs each character in place with a key chosen by its position modulo 5, then interns the
     * result.
     */
    private static String decodeString(char[] chars) {
        for (int i = 0, length = chars.length; i < length; i++) {
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 0x26 : (i % 5 == 1 ? 0x68 : (i % 5 == 2 ? 0x79 : (i % 5 == 3 ? 0x4A : 0x48)))));
        }
        return new String(chars).intern();
    }

}
