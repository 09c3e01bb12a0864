package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import java.lang.management.ThreadInfo;

/**
 * A thread of a thread dump.
 */
public class ThreadEntry {

    private final ThreadInfo threadInfo;

    public ThreadEntry(ThreadInfo threadInfo) {
        this.threadInfo = threadInfo;
    }

    public ThreadInfo getThreadInfo() {
        return threadInfo;
    }
}
