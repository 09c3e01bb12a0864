package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.Arrays;
import java.util.Comparator;

/**
 * The entries of a {@link NodeHashTable} in the order of a comparator, the
 * least important first, so that the first can be evicted when the table is
 * full.
 */
class SortedEntryList {
    private final Comparator<EntryStats> comparator;
    private EntryStats[] entries;
    private int size;

    SortedEntryList(int capacity, Comparator<EntryStats> comparator) {
        this.comparator = comparator;
        this.entries = new EntryStats[Math.max(capacity, 1)];
    }

    void add(EntryStats entry) {
        if (size == entries.length) {
            entries = Arrays.copyOf(entries, size * 2);
        }
        int index = size;
        while (index > 0 && comparator.compare(entries[index - 1], entry) > 0) {
            entries[index] = entries[index - 1];
            index--;
        }
        entries[index] = entry;
        size++;
    }

    boolean remove(EntryStats entry) {
        for (int i = 0; i < size; i++) {
            if (entries[i] == entry) {
                System.arraycopy(entries, i + 1, entries, i, size - i - 1);
                entries[--size] = null;
                return true;
            }
        }
        return false;
    }

    EntryStats removeFirst() {
        if (size == 0) {
            return null;
        }
        EntryStats first = entries[0];
        remove(first);
        return first;
    }

    int size() {
        return size;
    }

    EntryStats[] entries() {
        return entries;
    }
}
