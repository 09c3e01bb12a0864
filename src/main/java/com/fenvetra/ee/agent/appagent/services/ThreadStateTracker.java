package com.fenvetra.ee.agent.appagent.services;

/**
 * The last seen state of a monitored thread, and the output its changes go to.
 */
class ThreadStateTracker {

    static boolean branchFlag;
    static boolean singleStep;

    private final ThreadDumpOutput writer;
    private volatile Thread.State lastState;

    ThreadStateTracker(ThreadDumpOutput writer) {
        this.writer = writer;
    }

    ThreadDumpOutput getWriter() {
        return writer;
    }

    Thread.State getLastState() {
        return lastState;
    }

    void setLastState(Thread.State lastState) {
        this.lastState = lastState;
    }
}
