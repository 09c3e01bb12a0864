package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

/**
 * Where the samples of a call stack sampling task go to be built into a call graph.
 */
public interface CallGraph {

    boolean isFull();

    boolean submitSample(CallStackSample sample);

    void submitSampleBlocking(CallStackSample sample);

    void pause();
}
