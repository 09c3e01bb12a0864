package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

/**
 * The frames of a call stack sample from the outermost call inwards.
 */
public final class StackFrames implements FrameSet<StackTraceElement> {

    private final ReversedArray<StackTraceElement> frames;

    public StackFrames(ReversedArray<StackTraceElement> frames) {
        this.frames = frames;
    }

    public StackTraceElement get(int index) {
        return frames.get(index);
    }

    public int size() {
        return frames.size();
    }

    @Override
    public String toString() {
        return frames.toString();
    }
}
