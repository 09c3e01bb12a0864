package com.fenvetra.ee.util;

import java.util.Collections;
import java.util.List;

/**
 * The log lines read in one chunk, split into entries.
 */
public class LogEvent {
    private final List<String> entries;

    public LogEvent(List<String> entries) {
        this.entries = Collections.unmodifiableList(entries);
    }

    public int size() {
        return entries.size();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String entry : entries) {
            sb.append(entry).append('\n');
        }
        return sb.toString();
    }
}
