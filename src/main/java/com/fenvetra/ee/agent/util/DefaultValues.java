package com.fenvetra.ee.agent.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DefaultValues {
    private DefaultValues() {
    }

    public static <K, V> Map<K, V> get() {
        return new HashMap<K, V>();
    }

    public static <K, V> Map<K, V> getDefaultValue() {
        return new HashMap<K, V>();
    }

    public static <K, V> Map<K, V> getDefaults() {
        return new HashMap<K, V>();
    }

    public static <T> Set<T> getDefault() {
        return new HashSet<T>();
    }

    public static <K, V> Map<K, V> defaultValue() {
        return new HashMap<K, V>();
    }

    public static Map<String, String[]> newStringArrayMap() {
        return new HashMap<String, String[]>();
    }

    public static <T> List<T> newList() {
        return new ArrayList<T>();
    }

    public static <T> List<T> emptyList() {
        return Collections.emptyList();
    }

    public static <K, V> Map<K, V> emptyMap() {
        return Collections.emptyMap();
    }
}
