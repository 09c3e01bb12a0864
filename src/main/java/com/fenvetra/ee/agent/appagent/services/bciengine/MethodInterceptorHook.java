package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * Marks the classes whose methods the engine's own start-up interceptor is bound to.
 */
public interface MethodInterceptorHook {
}
