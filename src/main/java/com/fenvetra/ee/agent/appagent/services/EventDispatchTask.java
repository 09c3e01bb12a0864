package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.commonservices.SessionCallback;
import com.fenvetra.ee.events.OperationContext;
import com.fenvetra.ee.events.TransientEventData;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Runs operations of a metric stream session and hands the events it produced to the session's callback.
 */
class EventDispatchTask implements Runnable {

    private final MetricStreamSession session;
    private final Set<OperationContext> operations;
    private final SessionCallback callback;

    EventDispatchTask(MetricStreamSession session, Set<OperationContext> operations, SessionCallback callback) {
        this.session = session;
        this.operations = operations;
        this.callback = callback;
    }

    public void run() {
        List<TransientEventData> events = new ArrayList<TransientEventData>();
        Set<TransientEventData> immediate = session.processEvents(operations);
        if (immediate != null) {
            events.addAll(immediate);
        }
        events.addAll(session.drainEvents());
        if (callback != null && !events.isEmpty()) {
            callback.onEvents(events);
        }
    }
}
