package com.fenvetra.ee.agent.util;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the log files written by one writer, other than the current one.
 */
final class LogFileFilter implements FileFilter {
    private final RotatingLogWriter writer;

    LogFileFilter(RotatingLogWriter writer) {
        this.writer = writer;
    }

    public boolean accept(File file) {
        String prefix = RotatingLogWriter.getFileNamePrefix(writer);
        return file.isFile() && (prefix == null || file.getName().startsWith(prefix))
                && !file.equals(RotatingLogWriter.getCurrentFile(writer));
    }
}
