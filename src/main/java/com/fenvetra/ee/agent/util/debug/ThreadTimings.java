package com.fenvetra.ee.agent.util.debug;

/**
 * The timer values of one thread: start stamps, call counts and durations per timed id.
 */
public class ThreadTimings {
    final TimerValue[] starts;
    public final TimerValue[] counts;
    public final TimerValue[] durations;

    ThreadTimings(TimerValue[] starts, TimerValue[] counts, TimerValue[] durations) {
        this.starts = starts;
        this.counts = counts;
        this.durations = durations;
    }

    void reset() {
        for (int i = 0; i < counts.length; i++) {
            counts[i].value = 0L;
            durations[i].value = 0L;
        }
    }
}
