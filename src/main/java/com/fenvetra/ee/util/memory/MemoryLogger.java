package com.fenvetra.ee.util.memory;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;

/**
 * Writes memory measurements and alerts to the agent log and to a memory log file in the logs directory.
 */
public class MemoryLogger {
    static final String FILE_NAME = "memory.log";

    private final AgentLogger logger;
    private final File file;
    private PrintStream out;

    public MemoryLogger(AgentLogger logger, String logsDir) {
        this.logger = logger;
        this.file = logsDir == null ? null : new File(logsDir, FILE_NAME);
    }

    public void onUsage(Object key, long size, boolean tracked) {
        String line = key + " size=" + size + (tracked ? " tracked" : "");
        if (logger != null && logger.isDebugEnabled()) {
            logger.debug(line);
        }
        write(line);
    }

    public void onAlert(Object key, long size, long bound) {
        String line = key + " size=" + size + " bound=" + bound;
        if (logger != null) {
            logger.warn(line);
        }
        write(line);
    }

    private synchronized void write(String line) {
        if (file == null) {
            return;
        }
        try {
            if (out == null) {
                out = new PrintStream(new FileOutputStream(file, true), true);
            }
            out.println(new Date() + " " + line);
        } catch (IOException e) {
            if (logger != null) {
                logger.error(file.getAbsolutePath(), e);
            }
        }
    }
}
