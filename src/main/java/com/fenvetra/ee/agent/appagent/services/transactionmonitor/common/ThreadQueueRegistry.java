package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Keeps the thread-local task queue of every reporting thread so that
 * executed tasks can be handed back to their thread for reuse. Threads are
 * held weakly: a queue goes away together with its thread.
 */
public class ThreadQueueRegistry {

    private final Map<Thread, ConcurrentLinkedQueue<ReportTask>> queues =
            new WeakHashMap<Thread, ConcurrentLinkedQueue<ReportTask>>();

    public synchronized void register(Thread thread, ConcurrentLinkedQueue<ReportTask> queue) {
        if (thread == null || queue == null) {
            return;
        }
        queues.put(thread, queue);
    }

    public synchronized ConcurrentLinkedQueue<ReportTask> getQueue(Thread thread) {
        if (thread == null) {
            return null;
        }
        return queues.get(thread);
    }
}
