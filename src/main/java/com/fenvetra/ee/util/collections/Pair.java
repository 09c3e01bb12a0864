package com.fenvetra.ee.util.collections;

import java.util.List;
import java.util.Map;

/**
 * The ids by key that a registration returned, and the keys to leave out.
 */
public class Pair<A extends Map<String, Long>, B extends List<String>> {
    private final A first;
    private final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
