package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

/**
 * Indexed read access to the frames of a call stack sample.
 */
public interface FrameSet<T> {

    T get(int index);

    int size();
}
