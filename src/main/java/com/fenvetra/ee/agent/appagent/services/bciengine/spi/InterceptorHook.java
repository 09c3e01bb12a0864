package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Configuration that an interceptor binding carries for its interceptor.
 */
public interface InterceptorHook {
}
