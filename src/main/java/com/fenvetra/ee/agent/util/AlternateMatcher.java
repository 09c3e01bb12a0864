package com.fenvetra.ee.agent.util;

import java.util.Arrays;

/**
 * Matcher over a sorted copy of the entries, used to check the results of {@link StringMatchList}.
 */
class AlternateMatcher implements StringSetView, MatchSource {
    private final String[] sorted;

    AlternateMatcher(String[] entries) {
        this.sorted = entries.clone();
        Arrays.sort(sorted);
    }

    public boolean contains(String item) {
        return Arrays.binarySearch(sorted, item) >= 0;
    }

    public boolean startsWithAny(String item) {
        for (int i = 0; i <= item.length(); i++) {
            if (Arrays.binarySearch(sorted, item.substring(0, i)) >= 0) {
                return true;
            }
        }
        return false;
    }

    public boolean endsWithAny(String item) {
        for (String entry : sorted) {
            if (item.endsWith(entry)) {
                return true;
            }
        }
        return false;
    }
}
