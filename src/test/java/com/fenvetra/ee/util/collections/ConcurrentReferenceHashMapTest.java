package com.fenvetra.ee.util.collections;

import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConcurrentReferenceHashMapTest {

    @Test
    void identityCacheKeepsEqualButDistinctKeysApart() {
        Cache<String, Integer> cache = new Cache<String, Integer>(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS);
        String a = new String("key");
        String b = new String("key");
        cache.put(a, 1);
        cache.put(b, 2);
        assertEquals(2, cache.size());
        assertEquals(Integer.valueOf(1), cache.get(a));
        assertNull(cache.get("other"));
        assertEquals(Integer.valueOf(1), cache.putIfAbsent(a, 3));
        assertTrue(cache.remove(b, 2));
        assertEquals(1, cache.size());
        int seen = 0;
        for (Map.Entry<String, Integer> e : cache.entrySet()) {
            assertTrue(e.getKey() == a);
            seen++;
        }
        assertEquals(1, seen);
        assertTrue(cache.keySet().contains("key"));

        com.fenvetra.ee.util.javaspecific.SafeIterator<String> keys = cache.keyIterator();
        keys.next();
        keys.remove();
        assertTrue(cache.isEmpty());
    }

    @Test
    void weakKeyedCacheComputesAndMergesLikeAMap() {
        Cache<String, Integer> cache = new Cache<String, Integer>();
        String key = "k";
        assertEquals(Integer.valueOf(1), cache.computeIfAbsent(key, k -> 1));
        assertEquals(Integer.valueOf(3), cache.merge(key, 2, Integer::sum));
        assertEquals(Integer.valueOf(4), cache.computeIfPresent(key, (k, v) -> v + 1));
        assertNull(cache.compute(key, (k, v) -> null));
        assertTrue(cache.isEmpty());
    }
}
