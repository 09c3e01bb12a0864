package com.fenvetra.ee.agent.commonservices;

import com.fenvetra.ee.events.OperationContext;

import java.util.Set;

/**
 * Runs the operations of a transient session in the background, such as a log tail, and hands their events on.
 */
public interface TransientSessionHandler {

    void scheduleEvents(Set<OperationContext> events, TransientOperationCallback callback);
}
