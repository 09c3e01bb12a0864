package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import java.util.concurrent.atomic.AtomicIntegerArray;

public class InterceptorCallTracker {
    public static volatile boolean enabled = false;

    private static final int MAX_IDS = 5000;
    private static final AtomicIntegerArray beginsInProgress = new AtomicIntegerArray(MAX_IDS);
    private static final AtomicIntegerArray endsInProgress = new AtomicIntegerArray(MAX_IDS);

    private static int index(int tid) {
        return tid >= 0 && tid < MAX_IDS ? tid : 0;
    }

    public static void beginStarted(int tid) {
        beginsInProgress.incrementAndGet(index(tid));
    }

    public static void beginFinished(int tid) {
        beginsInProgress.decrementAndGet(index(tid));
    }

    public static void endStarted(int tid) {
        endsInProgress.incrementAndGet(index(tid));
    }

    public static void endFinished(int tid) {
        endsInProgress.decrementAndGet(index(tid));
    }
}
