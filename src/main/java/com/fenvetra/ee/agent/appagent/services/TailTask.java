package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.commonservices.TransientOperationCallback;
import com.fenvetra.ee.events.OperationContext;
import com.fenvetra.ee.events.TransientEventData;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Starts the log tails that the operations ask for and hands the collected log lines to the callback.
 */
class TailTask implements Runnable {

    private final LogTailService service;
    private final Set<OperationContext> operations;
    private final TransientOperationCallback callback;

    TailTask(LogTailService service, Set<OperationContext> operations, TransientOperationCallback callback) {
        this.service = service;
        this.operations = operations;
        this.callback = callback;
    }

    public void run() {
        List<TransientEventData> events = new ArrayList<TransientEventData>();
        Set<TransientEventData> immediate = service.processEvents(operations);
        if (immediate != null) {
            events.addAll(immediate);
        }
        List<TransientEventData> collected = service.collectData();
        if (collected != null) {
            events.addAll(collected);
        }
        if (callback != null && !events.isEmpty()) {
            callback.onEvents(events);
        }
    }
}
