package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * Runs every minute: lets {@link StackDumpReporter} dump stacks again after it
 * turned itself off for dumping too often.
 */
final class StackDumpResetTask implements Runnable {

    /** what asked for the task (may be null) */
    private final Object owner;

    StackDumpResetTask(Object owner) {
        this.owner = owner;
    }

    public void run() {
        StackDumpReporter.setDisabled(false);
    }

    public String toString() {
        return "StackDumpResetTask[" + owner + "]";
    }
}
