package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * The instrumentation service that custom match points are bound through.
 */
public interface InstrumentationService extends InstrumentationContext {
}
