package com.fenvetra.ee.util.collections;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import com.fenvetra.ee.util.javaspecific.CacheMap;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * A concurrent map whose keys and values may be held by weak or soft references and whose keys may be compared
 * by identity. With strong keys and values and equality comparisons it behaves as the plain concurrent map it
 * extends.
 */
public class ConcurrentReferenceHashMap<K, V> extends CacheMap<K, V> {
    public enum ReferenceType {
        STRONG,
        WEAK,
        SOFT
    }

    public enum Option {
        IDENTITY_COMPARISONS
    }

    static final int DEFAULT_INITIAL_CAPACITY = 16;
    static final float DEFAULT_LOAD_FACTOR = 0.75f;
    static final int DEFAULT_CONCURRENCY_LEVEL = 16;

    private final ConcurrentHashMap<Object, Object> table;
    private final ReferenceType keyType;
    private final ReferenceType valueType;
    private final boolean identity;
    private final boolean plain;
    private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

    public ConcurrentReferenceHashMap() {
        this(DEFAULT_INITIAL_CAPACITY);
    }

    public ConcurrentReferenceHashMap(int initialCapacity) {
        this(initialCapacity, ReferenceType.WEAK, ReferenceType.STRONG);
    }

    public ConcurrentReferenceHashMap(ReferenceType keyType, ReferenceType valueType) {
        this(DEFAULT_INITIAL_CAPACITY, keyType, valueType);
    }

    public ConcurrentReferenceHashMap(int initialCapacity, ReferenceType keyType, ReferenceType valueType) {
        this(initialCapacity, DEFAULT_LOAD_FACTOR, DEFAULT_CONCURRENCY_LEVEL, keyType, valueType, null);
    }

    public ConcurrentReferenceHashMap(Option option) {
        this(DEFAULT_INITIAL_CAPACITY, DEFAULT_LOAD_FACTOR, DEFAULT_CONCURRENCY_LEVEL, ReferenceType.WEAK,
                ReferenceType.STRONG, EnumSet.of(option));
    }

    public ConcurrentReferenceHashMap(int initialCapacity, float loadFactor, int concurrencyLevel,
                                      ReferenceType keyType, ReferenceType valueType, EnumSet<Option> options) {
        this.table = new ConcurrentHashMap<Object, Object>(Math.max(1, initialCapacity), loadFactor,
                Math.max(1, concurrencyLevel));
        this.keyType = keyType == null ? ReferenceType.WEAK : keyType;
        this.valueType = valueType == null ? ReferenceType.STRONG : valueType;
        this.identity = options != null && options.contains(Option.IDENTITY_COMPARISONS);
        this.plain = this.keyType == ReferenceType.STRONG && this.valueType == ReferenceType.STRONG && !identity;
    }

    interface KeyHolder {
        Object referent();
    }

    private int hashOf(Object key) {
        return identity ? System.identityHashCode(key) : key.hashCode();
    }

    static boolean sameKey(KeyHolder a, Object o, boolean identity) {
        if (a == o) {
            return true;
        }
        if (!(o instanceof KeyHolder)) {
            return false;
        }
        Object x = a.referent();
        Object y = ((KeyHolder) o).referent();
        if (x == null || y == null) {
            return false;
        }
        return identity ? x == y : x.equals(y);
    }

    static final class StrongKey implements KeyHolder {
        private final Object key;
        private final int hash;
        private final boolean identity;

        StrongKey(Object key, int hash, boolean identity) {
            this.key = key;
            this.hash = hash;
            this.identity = identity;
        }

        public Object referent() {
            return key;
        }

        public int hashCode() {
            return hash;
        }

        public boolean equals(Object o) {
            return sameKey(this, o, identity);
        }
    }

    static final class WeakKey extends WeakReference<Object> implements KeyHolder {
        private final int hash;
        private final boolean identity;

        WeakKey(Object key, int hash, boolean identity, ReferenceQueue<Object> queue) {
            super(key, queue);
            this.hash = hash;
            this.identity = identity;
        }

        public Object referent() {
            return get();
        }

        public int hashCode() {
            return hash;
        }

        public boolean equals(Object o) {
            return sameKey(this, o, identity);
        }
    }

    static final class SoftKey extends SoftReference<Object> implements KeyHolder {
        private final int hash;
        private final boolean identity;

        SoftKey(Object key, int hash, boolean identity, ReferenceQueue<Object> queue) {
            super(key, queue);
            this.hash = hash;
            this.identity = identity;
        }

        public Object referent() {
            return get();
        }

        public int hashCode() {
            return hash;
        }

        public boolean equals(Object o) {
            return sameKey(this, o, identity);
        }
    }

    interface ValueHolder {
        Object key();
    }

    static final class WeakValue extends WeakReference<Object> implements ValueHolder {
        private final Object key;

        WeakValue(Object value, Object key, ReferenceQueue<Object> queue) {
            super(value, queue);
            this.key = key;
        }

        public Object key() {
            return key;
        }
    }

    static final class SoftValue extends SoftReference<Object> implements ValueHolder {
        private final Object key;

        SoftValue(Object value, Object key, ReferenceQueue<Object> queue) {
            super(value, queue);
            this.key = key;
        }

        public Object key() {
            return key;
        }
    }

    private Object storeKey(Object key) {
        if (key == null) {
            throw new NullPointerException();
        }
        int hash = hashOf(key);
        switch (keyType) {
            case WEAK:
                return new WeakKey(key, hash, identity, queue);
            case SOFT:
                return new SoftKey(key, hash, identity, queue);
            default:
                return identity ? new StrongKey(key, hash, true) : key;
        }
    }

    private Object lookupKey(Object key) {
        if (key == null) {
            throw new NullPointerException();
        }
        if (keyType == ReferenceType.STRONG && !identity) {
            return key;
        }
        return new StrongKey(key, hashOf(key), identity);
    }

    private Object storeValue(Object value, Object storedKey) {
        if (value == null) {
            throw new NullPointerException();
        }
        switch (valueType) {
            case WEAK:
                return new WeakValue(value, storedKey, queue);
            case SOFT:
                return new SoftValue(value, storedKey, queue);
            default:
                return value;
        }
    }

    @SuppressWarnings("unchecked")
    private V unwrapValue(Object stored) {
        if (stored == null) {
            return null;
        }
        if (valueType != ReferenceType.STRONG) {
            return (V) ((Reference<?>) stored).get();
        }
        return (V) stored;
    }

    @SuppressWarnings("unchecked")
    private K unwrapKey(Object stored) {
        if (stored instanceof KeyHolder) {
            return (K) ((KeyHolder) stored).referent();
        }
        return (K) stored;
    }

    private void expunge() {
        Reference<?> ref;
        while ((ref = queue.poll()) != null) {
            if (ref instanceof ValueHolder) {
                table.remove(((ValueHolder) ref).key(), ref);
            } else {
                table.remove(ref);
            }
        }
    }

    public void purgeStaleEntries() {
        expunge();
    }

    public V get(Object key) {
        if (plain) {
            return super.get(key);
        }
        if (key == null) {
            return null;
        }
        return unwrapValue(table.get(lookupKey(key)));
    }

    public boolean containsKey(Object key) {
        if (plain) {
            return super.containsKey(key);
        }
        return get(key) != null;
    }

    public V put(K key, V value) {
        if (plain) {
            return super.put(key, value);
        }
        expunge();
        Object stored = storeKey(key);
        return unwrapValue(table.put(stored, storeValue(value, stored)));
    }

    public V putIfAbsent(K key, V value) {
        if (plain) {
            return super.putIfAbsent(key, value);
        }
        expunge();
        Object stored = storeKey(key);
        Object wrapped = storeValue(value, stored);
        while (true) {
            Object previous = table.putIfAbsent(stored, wrapped);
            if (previous == null) {
                return null;
            }
            V current = unwrapValue(previous);
            if (current != null) {
                return current;
            }
            if (table.replace(lookupKey(key), previous, wrapped)) {
                return null;
            }
        }
    }

    public V remove(Object key) {
        if (plain) {
            return super.remove(key);
        }
        expunge();
        if (key == null) {
            return null;
        }
        return unwrapValue(table.remove(lookupKey(key)));
    }

    public boolean remove(Object key, Object value) {
        if (plain) {
            return super.remove(key, value);
        }
        expunge();
        if (key == null || value == null) {
            return false;
        }
        Object lookup = lookupKey(key);
        Object stored = table.get(lookup);
        V current = unwrapValue(stored);
        return current != null && current.equals(value) && table.remove(lookup, stored);
    }

    public boolean replace(K key, V oldValue, V newValue) {
        if (plain) {
            return super.replace(key, oldValue, newValue);
        }
        expunge();
        Object lookup = lookupKey(key);
        Object stored = table.get(lookup);
        V current = unwrapValue(stored);
        if (current == null || !current.equals(oldValue)) {
            return false;
        }
        return table.replace(lookup, stored, storeValue(newValue, storeKey(key)));
    }

    public V replace(K key, V value) {
        if (plain) {
            return super.replace(key, value);
        }
        expunge();
        Object lookup = lookupKey(key);
        Object stored = table.get(lookup);
        if (stored == null || unwrapValue(stored) == null) {
            return null;
        }
        Object newKey = storeKey(key);
        return table.replace(lookup, stored, storeValue(value, newKey)) ? unwrapValue(stored) : null;
    }

    public int size() {
        if (plain) {
            return super.size();
        }
        expunge();
        return table.size();
    }

    public boolean isEmpty() {
        if (plain) {
            return super.isEmpty();
        }
        return size() == 0;
    }

    public void clear() {
        if (plain) {
            super.clear();
            return;
        }
        table.clear();
        expunge();
    }

    public Set<Map.Entry<K, V>> entrySet() {
        if (plain) {
            return super.entrySet();
        }
        return new AbstractSet<Map.Entry<K, V>>() {
            public Iterator<Map.Entry<K, V>> iterator() {
                return new EntryIterator();
            }

            public int size() {
                return ConcurrentReferenceHashMap.this.size();
            }

            public void clear() {
                ConcurrentReferenceHashMap.this.clear();
            }
        };
    }

    public boolean containsValue(Object value) {
        if (plain) {
            return super.containsValue(value);
        }
        if (value == null) {
            throw new NullPointerException();
        }
        for (Map.Entry<K, V> e : entrySet()) {
            if (value.equals(e.getValue())) {
                return true;
            }
        }
        return false;
    }

    public boolean contains(Object value) {
        return containsValue(value);
    }

    public long mappingCount() {
        return size();
    }

    private Map<K, V> snapshot() {
        Map<K, V> copy = new HashMap<K, V>();
        for (Map.Entry<K, V> e : entrySet()) {
            copy.put(e.getKey(), e.getValue());
        }
        return copy;
    }

    public KeySetView<K, V> keySet() {
        if (plain) {
            return super.keySet();
        }
        return new ConcurrentHashMap<K, V>(snapshot()).keySet();
    }

    public Collection<V> values() {
        if (plain) {
            return super.values();
        }
        return new ArrayList<V>(snapshot().values());
    }

    public Enumeration<V> elements() {
        if (plain) {
            return super.elements();
        }
        return Collections.enumeration(snapshot().values());
    }

    public void putAll(Map<? extends K, ? extends V> map) {
        for (Map.Entry<? extends K, ? extends V> e : map.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }

    public V getOrDefault(Object key, V defaultValue) {
        V value = get(key);
        return value != null ? value : defaultValue;
    }

    public void forEach(BiConsumer<? super K, ? super V> action) {
        if (plain) {
            super.forEach(action);
            return;
        }
        for (Map.Entry<K, V> e : entrySet()) {
            action.accept(e.getKey(), e.getValue());
        }
    }

    public void replaceAll(BiFunction<? super K, ? super V, ? extends V> function) {
        if (plain) {
            super.replaceAll(function);
            return;
        }
        for (Map.Entry<K, V> e : entrySet()) {
            replace(e.getKey(), e.getValue(), function.apply(e.getKey(), e.getValue()));
        }
    }

    public V computeIfAbsent(K key, Function<? super K, ? extends V> function) {
        if (plain) {
            return super.computeIfAbsent(key, function);
        }
        V value = get(key);
        if (value != null) {
            return value;
        }
        V created = function.apply(key);
        if (created == null) {
            return null;
        }
        V previous = putIfAbsent(key, created);
        return previous != null ? previous : created;
    }

    public V computeIfPresent(K key, BiFunction<? super K, ? super V, ? extends V> function) {
        if (plain) {
            return super.computeIfPresent(key, function);
        }
        while (true) {
            V old = get(key);
            if (old == null) {
                return null;
            }
            V updated = function.apply(key, old);
            if (updated == null) {
                if (remove(key, old)) {
                    return null;
                }
            } else if (replace(key, old, updated)) {
                return updated;
            }
        }
    }

    public V compute(K key, BiFunction<? super K, ? super V, ? extends V> function) {
        if (plain) {
            return super.compute(key, function);
        }
        while (true) {
            V old = get(key);
            V updated = function.apply(key, old);
            if (old == null) {
                if (updated == null || putIfAbsent(key, updated) == null) {
                    return updated;
                }
            } else if (updated == null) {
                if (remove(key, old)) {
                    return null;
                }
            } else if (replace(key, old, updated)) {
                return updated;
            }
        }
    }

    public V merge(K key, V value, BiFunction<? super V, ? super V, ? extends V> function) {
        if (plain) {
            return super.merge(key, value, function);
        }
        while (true) {
            V old = get(key);
            if (old == null) {
                if (putIfAbsent(key, value) == null) {
                    return value;
                }
            } else {
                V updated = function.apply(old, value);
                if (updated == null) {
                    if (remove(key, old)) {
                        return null;
                    }
                } else if (replace(key, old, updated)) {
                    return updated;
                }
            }
        }
    }

    public boolean equals(Object o) {
        if (plain) {
            return super.equals(o);
        }
        return o instanceof Map && snapshot().equals(o);
    }

    public int hashCode() {
        return plain ? super.hashCode() : snapshot().hashCode();
    }

    public String toString() {
        return plain ? super.toString() : snapshot().toString();
    }

    final class EntryIterator implements Iterator<Map.Entry<K, V>> {
        private final Iterator<Map.Entry<Object, Object>> it = table.entrySet().iterator();
        private Map.Entry<K, V> nextEntry;
        private Object lastStoredKey;
        private Object nextStoredKey;

        public boolean hasNext() {
            while (nextEntry == null && it.hasNext()) {
                Map.Entry<Object, Object> e = it.next();
                K k = unwrapKey(e.getKey());
                V v = unwrapValue(e.getValue());
                if (k != null && v != null) {
                    nextEntry = new AbstractMap.SimpleEntry<K, V>(k, v) {
                        public V setValue(V value) {
                            put(getKey(), value);
                            return super.setValue(value);
                        }
                    };
                    nextStoredKey = e.getKey();
                }
            }
            return nextEntry != null;
        }

        public Map.Entry<K, V> next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            Map.Entry<K, V> e = nextEntry;
            lastStoredKey = nextStoredKey;
            nextEntry = null;
            return e;
        }

        public void remove() {
            if (lastStoredKey == null) {
                throw new IllegalStateException();
            }
            table.remove(lastStoredKey);
            lastStoredKey = null;
        }
    }
}
