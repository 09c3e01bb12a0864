package com.fenvetra.ee.agent.util;

public final class ThreadUtils {
    private ThreadUtils() {
    }

    public static String describeThread(Thread thread) {
        return StackTraceCapture.describeThread(thread);
    }
}
