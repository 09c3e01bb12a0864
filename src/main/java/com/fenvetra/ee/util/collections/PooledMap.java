package com.fenvetra.ee.util.collections;

import java.util.HashMap;

/**
 * A map that goes back to its pool when released.
 */
public class PooledMap<K, V> extends HashMap<K, V> {
}
