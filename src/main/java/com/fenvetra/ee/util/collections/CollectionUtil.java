package com.fenvetra.ee.util.collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class CollectionUtil {
    protected CollectionUtil() {
    }

    public static <T> T[] toArray(Collection<? extends T> collection, T[] array) {
        if (collection == null) {
            return array;
        }
        return collection.toArray(array);
    }

    public static <T> void copyToArray(Collection<? extends T> collection, T[] array) {
        if (collection != null) {
            T[] result = collection.toArray(array);
            if (result != array) {
                System.arraycopy(result, 0, array, 0, array.length);
            }
        }
    }

    public static <T> void copyToArray(T[] array, Collection<? extends T> collection) {
        copyToArray(collection, array);
    }

    public static <T> List<T> asList(T... elements) {
        if (elements == null) {
            return new ArrayList<T>();
        }
        return new ArrayList<T>(Arrays.asList(elements));
    }

    public static <T> Set<T> asSet(T... elements) {
        Set<T> set = new HashSet<T>();
        if (elements != null) {
            Collections.addAll(set, elements);
        }
        return set;
    }

    public static <T> Set<T> toSet(T... elements) {
        return asSet(elements);
    }

    public static <T> Set<T> createSet(T[] elements) {
        return Collections.synchronizedSet(asSet(elements));
    }

    public static <T> Set<T> newSet() {
        return new HashSet<T>();
    }

    public static <T> List<T> newList() {
        return new ArrayList<T>();
    }

    public static <K, V> Map<K, V> newMap() {
        return new HashMap<K, V>();
    }

    public static Properties newProperties() {
        return new Properties();
    }

    public static <T> List<T> emptyList() {
        return Collections.emptyList();
    }

    public static <T> Set<T> emptySet() {
        return Collections.emptySet();
    }

    public static <K, V> Map<K, V> emptyMap() {
        return Collections.emptyMap();
    }

    public static <T> Set<T> wrapSet(Set<T> set) {
        return Collections.synchronizedSet(set);
    }

    public static <T> void populateSet(Set<T> set, T[] elements) {
        if (elements != null) {
            Collections.addAll(set, elements);
        }
    }

    public static <T> boolean add(Collection<T> collection, T element) {
        return collection.add(element);
    }

    public static <T> boolean addElement(Collection<T> collection, T element) {
        return collection.add(element);
    }

    public static <T> boolean addAll(Collection<T> target, Collection<? extends T> source) {
        if (source == null) {
            return false;
        }
        return target.addAll(source);
    }

    public static <T> void copyInto(Collection<? extends T> source, T[] target) {
        if (source != null) {
            int i = 0;
            for (T t : source) {
                if (i == target.length) {
                    break;
                }
                target[i++] = t;
            }
        }
    }

    public static <K, V> void putAll(Map<K, V> target, Map<? extends K, ? extends V> source) {
        if (source != null) {
            target.putAll(source);
        }
    }

    public static <K, V> Map<K, V> copy(Map<K, V> map) {
        Map<K, V> copy = new HashMap<K, V>();
        if (map != null) {
            copy.putAll(map);
        }
        return copy;
    }

    public static <K, V> Map<K, V> toMap(Map<K, V> map) {
        if (map == null) {
            return new HashMap<K, V>();
        }
        return new HashMap<K, V>(map);
    }

    public static <K, V> Collection<V> values(Map<K, V> map) {
        return new ArrayList<V>(map.values());
    }

    public static <K, V> Set<K> keySet(Map<K, V> map) {
        return new HashSet<K>(map.keySet());
    }

    public static long[] toLongArray(Collection<Long> values) {
        long[] result = new long[values.size()];
        int i = 0;
        for (Long value : values) {
            result[i++] = value == null ? 0L : value.longValue();
        }
        return result;
    }

    public static int sizeOf(Collection<?> collection) {
        return collection == null ? 0 : collection.size();
    }

    public static <T> T removeAt(List<T> list, int index) {
        return list.remove(index);
    }

    public static <T> void compact(List<T> list) {
        Iterator<T> it = list.iterator();
        while (it.hasNext()) {
            if (it.next() == null) {
                it.remove();
            }
        }
        if (list instanceof ArrayList) {
            ((ArrayList<T>) list).trimToSize();
        }
    }

    public static <T extends Comparable<? super T>> void sort(List<T> list) {
        Collections.sort(list);
    }

    public static <T> void sort(List<T> list, Comparator<? super T> comparator) {
        Collections.sort(list, comparator);
    }

    public static <T> void sort(T[] array, Comparator<? super T> comparator) {
        Arrays.sort(array, comparator);
    }

    public static boolean arraysEqual(Object[] a, Object[] b) {
        return Arrays.equals(a, b);
    }

    public static int arrayHashCode(Object[] array) {
        return Arrays.hashCode(array);
    }

    public static int hashArray(Object[] array) {
        return Arrays.hashCode(array);
    }

    public static int hashCodeOf(Collection<?> collection) {
        if (collection == null) {
            return 0;
        }
        int hash = 1;
        for (Object o : collection) {
            hash = 31 * hash + (o == null ? 0 : o.hashCode());
        }
        return hash;
    }

    public static List<Object> asHashable(Object[] array) {
        return array == null ? null : Arrays.asList(array);
    }

    public static String arrayToString(Object[] array) {
        return Arrays.toString(array);
    }

    public static String mapToString(Map<?, ?> map) {
        return String.valueOf(map);
    }

    public static String join(Collection<?> collection) {
        return join(collection, ",");
    }

    public static String join(Collection<?> collection, String separator) {
        if (collection == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Object o : collection) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(o);
        }
        return sb.toString();
    }

    public static String join(Object[] array) {
        return array == null ? "" : join(Arrays.asList(array));
    }

    public static String describe(Collection<?> collection) {
        if (collection == null) {
            return "null";
        }
        return "[" + collection.size() + "]" + collection;
    }

    public static String describe(Object[] array) {
        if (array == null) {
            return "null";
        }
        return describe(Arrays.asList(array));
    }

    public static String format(Collection<?> collection) {
        return collection == null ? "null" : collection.toString();
    }

    public static String toString(Collection<?> collection) {
        return format(collection);
    }

    public static String asString(Collection<?> collection) {
        return format(collection);
    }
}
