package com.fenvetra.ee.util.javaspecific;

import com.fenvetra.ee.util.collections.Cache;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CacheMap<K, V> extends ConcurrentHashMap<K, V> {
    private static final Cache<CacheMap, Boolean> INSTANCES = new Cache<CacheMap, Boolean>(
            ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS);

    public CacheMap() {
        super();
        register(this);
    }

    public CacheMap(int initialCapacity) {
        super(initialCapacity);
        register(this);
    }

    private static void register(CacheMap map) {
        Cache<CacheMap, Boolean> instances = INSTANCES;
        if (instances != null) {
            instances.put(map, Boolean.TRUE);
        }
    }

    public static Cache<CacheMap, Boolean> getCache() {
        return INSTANCES;
    }

    public SafeIterator<K> keyIterator() {
        return new SafeIterator<K>(keySet()) {
            protected void removeElement(K key) {
                CacheMap.this.remove(key);
            }
        };
    }

    public SafeIterator<V> valueIterator() {
        return new SafeIterator<V>(values()) {
            protected void removeElement(V value) {
                for (Map.Entry<K, V> e : entrySet()) {
                    if (e.getValue() == value) {
                        CacheMap.this.remove(e.getKey(), value);
                        return;
                    }
                }
            }
        };
    }

    public SafeIterator<K> entryIterator() {
        return keyIterator();
    }

    public KeySet<K> keys() {
        return new KeySet<K>(keySet());
    }

    public Set<K> getKeys() {
        return new HashSet<K>(keySet());
    }

    public Set<K> keySnapshot() {
        return getKeys();
    }

    public Collection<V> getValues() {
        return new ArrayList<V>(values());
    }

    public int getCount() {
        return size();
    }

    public int count() {
        return size();
    }

    public int entryCount() {
        return size();
    }

    public boolean isEmptyCache() {
        return isEmpty();
    }

    /**
     * A copy of the keys that can be walked both as a set and as an enumeration.
     */
    public static class KeySet<K> extends HashSet<K> implements Enumeration<K> {
        private Iterator<K> cursor;

        KeySet(Collection<K> keys) {
            super(keys);
        }

        public boolean hasMoreElements() {
            return cursor().hasNext();
        }

        public K nextElement() {
            return cursor().next();
        }

        private Iterator<K> cursor() {
            if (cursor == null) {
                cursor = iterator();
            }
            return cursor;
        }
    }
}
