package com.fenvetra.ee.agent.util;

public final class ThreadUtil {
    private ThreadUtil() {
    }

    public static String getThreadName(Thread thread) {
        return StackTraceCapture.getThreadName(thread);
    }
}
