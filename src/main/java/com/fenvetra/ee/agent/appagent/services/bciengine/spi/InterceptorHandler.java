package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Handler object that a binding carries for its interceptor.
 */
public interface InterceptorHandler {
}
