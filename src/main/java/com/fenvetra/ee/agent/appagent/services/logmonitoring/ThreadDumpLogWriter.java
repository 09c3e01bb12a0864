package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.ObjectMonitorOperation;
import com.fenvetra.ee.util.logging.AgentLogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A log monitor handler that takes thread dumps when asked and writes them, between a header and a footer, to its
 * log file when flushed.
 */
public abstract class ThreadDumpLogWriter implements LogMonitorHandler {

    protected final AgentLogger logger;
    private final String name;
    private final String preThread;
    private final String header;
    private final String footer;
    private final String fileName;
    private final boolean overwrite;
    private final List<ThreadDumpSnapshot> snapshots = new ArrayList<ThreadDumpSnapshot>();
    private volatile boolean started;

    protected ThreadDumpLogWriter(AgentLogger logger, String name, String preThread, String header, String footer,
            String fileName) {
        this(logger, name, preThread, header, footer, fileName, false);
    }

    protected ThreadDumpLogWriter(AgentLogger logger, String name, String preThread, String header, String footer,
            String fileName, boolean overwrite) {
        this.logger = logger;
        this.name = name;
        this.preThread = preThread;
        this.header = header;
        this.footer = footer;
        this.fileName = fileName;
        this.overwrite = overwrite;
    }

    public abstract void collectThreadDump();

    protected abstract void writeThreads(ThreadInfo[] threads, PrintWriter writer);

    protected void addSnapshot(ThreadDumpSnapshot snapshot) {
        synchronized (snapshots) {
            if (snapshots.size() >= Math.max(1, LogMonitor.maxMessages)) {
                snapshots.remove(0);
            }
            snapshots.add(snapshot);
        }
    }

    public void submit(ObjectMonitorOperation operation, int nodeId) {
        if (started) {
            collectThreadDump();
        }
    }

    public String[] getKeys() {
        return new String[]{name};
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
        synchronized (snapshots) {
            snapshots.clear();
        }
    }

    public void flush() {
        List<ThreadDumpSnapshot> pending;
        synchronized (snapshots) {
            if (snapshots.isEmpty()) {
                return;
            }
            pending = new ArrayList<ThreadDumpSnapshot>(snapshots);
            snapshots.clear();
        }
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new FileWriter(new File(fileName), !overwrite));
            for (ThreadDumpSnapshot snapshot : pending) {
                if (header != null) {
                    writer.println(header);
                }
                if (preThread != null) {
                    writer.println(preThread + new Date(snapshot.getTimestamp()));
                }
                writeThreads(snapshot.getThreads(), writer);
                if (footer != null) {
                    writer.println(footer);
                }
            }
        } catch (IOException e) {
            logger.warn("Could not write thread dumps to " + fileName, e);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }
}
