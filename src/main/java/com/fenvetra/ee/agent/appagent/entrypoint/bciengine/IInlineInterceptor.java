package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * Marker of the interceptors that the engine loads by class name for a class loader and caches.
 */
public interface IInlineInterceptor {
}
