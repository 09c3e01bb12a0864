package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import java.lang.management.ThreadInfo;

/**
 * The threads of the JVM at one moment.
 */
public class ThreadDumpSnapshot {

    private final long timestamp;
    private final ThreadInfo[] threads;

    public ThreadDumpSnapshot(long timestamp, ThreadInfo[] threads) {
        this.timestamp = timestamp;
        this.threads = threads;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public ThreadInfo[] getThreads() {
        return threads;
    }
}
