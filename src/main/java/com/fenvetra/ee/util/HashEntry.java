package com.fenvetra.ee.util;

/**
 * A bucket entry of {@link ObjectHashtable}.
 */
class HashEntry {
    final int hash;
    final int key;
    Object value;
    HashEntry next;

    HashEntry(int hash, int key, Object value, HashEntry next) {
        this.hash = hash;
        this.key = key;
        this.value = value;
        this.next = next;
    }
}
