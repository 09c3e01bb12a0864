package com.fenvetra.ee.agent.util;

import java.io.File;
import java.util.Comparator;

/**
 * Orders log files oldest first.
 */
final class LogFileComparator implements Comparator<File> {
    private final RotatingLogWriter writer;

    LogFileComparator(RotatingLogWriter writer) {
        this.writer = writer;
    }

    public int compare(File a, File b) {
        int byTime = Long.compare(a.lastModified(), b.lastModified());
        return byTime != 0 ? byTime : a.getName().compareTo(b.getName());
    }
}
