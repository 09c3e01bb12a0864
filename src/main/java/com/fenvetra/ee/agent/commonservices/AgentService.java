package com.fenvetra.ee.agent.commonservices;

/**
 * Delivers agent events to the controller.
 */
public interface AgentService {

    boolean sendEvent(ServiceEventData event);

    boolean isEnabled();

    default void shutdown() {
    }
}
