package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;

import java.io.FileNotFoundException;

/**
 * Periodically flushes the log writer and rolls it over once the current file is full.
 */
final class FlushTask implements JavaSpecificHook {
    private final RotatingLogWriter writer;

    FlushTask(RotatingLogWriter writer) {
        this.writer = writer;
    }

    public void run() {
        if (RotatingLogWriter.isFlag(writer)) {
            return;
        }
        RotatingLogWriter.setFlag(writer, true);
        try {
            writer.rotate();
        } catch (FileNotFoundException e) {
            System.err.println(e);
        } finally {
            RotatingLogWriter.setFlag(writer, false);
        }
    }
}
