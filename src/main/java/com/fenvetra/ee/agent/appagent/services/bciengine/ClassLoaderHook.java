package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * Told by the instrumented class loaders when they start and while they work.
 */
public interface ClassLoaderHook {
}
