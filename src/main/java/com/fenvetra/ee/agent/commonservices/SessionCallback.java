package com.fenvetra.ee.agent.commonservices;

import com.fenvetra.ee.events.TransientEventData;

import java.util.Collection;

/**
 * Receives the events that a transient operation produced asynchronously.
 */
public interface SessionCallback {

    void onEvents(Collection<TransientEventData> events);
}
