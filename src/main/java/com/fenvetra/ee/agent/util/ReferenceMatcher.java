package com.fenvetra.ee.agent.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Straightforward matcher used to check the results of {@link StringMatchList}.
 */
class ReferenceMatcher implements StringSetView, MatchSource {
    private final Set<String> items;

    ReferenceMatcher(String[] entries) {
        this.items = new HashSet<String>(Arrays.asList(entries));
    }

    public boolean contains(String item) {
        return items.contains(item);
    }

    public boolean startsWithAny(String item) {
        for (int i = 0; i <= item.length(); i++) {
            if (items.contains(item.substring(0, i))) {
                return true;
            }
        }
        return false;
    }

    public boolean endsWithAny(String item) {
        for (int i = 0; i <= item.length(); i++) {
            if (items.contains(item.substring(i))) {
                return true;
            }
        }
        return false;
    }
}
