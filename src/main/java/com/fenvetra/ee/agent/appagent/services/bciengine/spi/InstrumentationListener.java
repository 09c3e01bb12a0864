package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Marks the services that take part in the instrumentation of classes.
 */
public interface InstrumentationListener {
}
