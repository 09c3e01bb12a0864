package com.fenvetra.ee.agent.commonservices;

/**
 * Receives the events that a transient operation produced asynchronously.
 */
public interface TransientEventListener {
}
