package com.fenvetra.ee.agent.appagent.services;

/**
 * Where a thread monitor writes the state changes and stacks of one thread.
 */
public interface ThreadDumpOutput {

    void writeThread(Thread thread);

    void writeStateChange(Thread.State from, Thread.State to);

    default void writeStack(Thread thread) {
        writeThread(thread);
    }
}
