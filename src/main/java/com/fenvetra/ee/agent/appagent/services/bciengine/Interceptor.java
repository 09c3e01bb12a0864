package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * Marks the interceptors that a binding set dispatches to.
 */
public interface Interceptor {
}
