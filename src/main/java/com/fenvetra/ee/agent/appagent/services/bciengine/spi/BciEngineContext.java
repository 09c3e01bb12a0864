package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * The instrumentation service as the servlet monitoring sees it.
 */
public interface BciEngineContext extends InstrumentationContext {
}
