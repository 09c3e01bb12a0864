package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * The instrumentation registry under the name its users know it by; the engine's context is one.
 */
public class InterceptorRegistry extends InstrumentationLookup {
}
