package com.fenvetra.ee.agent.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;

public final class StackTraceCapture {
    private static final StackTraceElement[] EMPTY = new StackTraceElement[0];

    private StackTraceCapture() {
    }

    public static Thread getCurrentThread() {
        return Thread.currentThread();
    }

    public static long getThreadId(Thread thread) {
        return thread.getId();
    }

    public static String getThreadName(Thread thread) {
        return thread.getName();
    }

    public static String describeThread(Thread thread) {
        return thread.getName() + " [id=" + thread.getId() + ", state=" + thread.getState() + "]";
    }

    public static String describe(Thread thread) {
        return thread == null ? "null" : describeThread(thread);
    }

    public static int getStackDepth(Thread thread) {
        return thread.getStackTrace().length;
    }

    public static String capture(Thread thread) {
        return formatStackTrace(thread.getStackTrace());
    }

    public static String captureStackTrace(Thread thread) {
        return formatStackTrace(thread.getStackTrace());
    }

    public static StackTraceElement[] captureStackTrace(Throwable marker) {
        StackTraceElement[] trace = marker.getStackTrace();
        return trace.length > 1 ? Arrays.copyOfRange(trace, 1, trace.length) : trace;
    }

    public static StackTraceElement[] capture(Throwable throwable, int maxDepth) {
        StackTraceElement[] trace = throwable.getStackTrace();
        if (maxDepth >= 0 && trace.length > maxDepth) {
            return Arrays.copyOf(trace, maxDepth);
        }
        return trace;
    }

    public static StackTraceElement[] capture(Object target, Object callerHint, int maxFrames, int skipFrames,
                                              int contextMask, int flags) {
        Thread thread = callerHint instanceof Thread ? (Thread) callerHint : Thread.currentThread();
        StackTraceElement[] trace = thread.getStackTrace();
        int from = Math.min(Math.max(skipFrames, 0), trace.length);
        int to = maxFrames > 0 ? Math.min(trace.length, from + maxFrames) : trace.length;
        return from == 0 && to == trace.length ? trace : (from < to ? Arrays.copyOfRange(trace, from, to) : EMPTY);
    }

    public static String dumpStack(Thread thread) {
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        ThreadInfo info = threads.getThreadInfo(thread.getId(), Integer.MAX_VALUE);
        StringBuilder sb = new StringBuilder(describeThread(thread));
        if (info != null && info.getLockName() != null) {
            sb.append(" waiting on ").append(info.getLockName());
            if (info.getLockOwnerName() != null) {
                sb.append(" owned by ").append(info.getLockOwnerName());
            }
        }
        sb.append('\n').append(formatStackTrace(info != null ? info.getStackTrace() : thread.getStackTrace()));
        return sb.toString();
    }

    public static String formatStackTrace(StackTraceElement[] trace) {
        if (trace == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement element : trace) {
            sb.append("\tat ").append(element).append('\n');
        }
        return sb.toString();
    }
}
