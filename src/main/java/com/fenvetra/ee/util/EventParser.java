package com.fenvetra.ee.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits log text into entries: a line that starts with white space continues the entry before it.
 */
public final class EventParser {
    private EventParser() {
    }

    public static LogEvent logger(String text) {
        List<String> entries = new ArrayList<String>();
        StringBuilder current = null;
        for (String line : text.split("\r?\n")) {
            if (line.length() == 0) {
                continue;
            }
            if (current != null && Character.isWhitespace(line.charAt(0))) {
                current.append('\n').append(line);
            } else {
                if (current != null) {
                    entries.add(current.toString());
                }
                current = new StringBuilder(line);
            }
        }
        if (current != null) {
            entries.add(current.toString());
        }
        return new LogEvent(entries);
    }
}
