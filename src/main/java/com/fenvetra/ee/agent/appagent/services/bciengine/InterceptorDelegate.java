package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * Marks the classes that an interceptor delegates the handling of a rule's result to.
 */
public interface InterceptorDelegate {
}
