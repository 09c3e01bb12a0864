package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionClassScanner;

import java.lang.instrument.ClassFileTransformer;

/**
 * The class transformer of the engine, as the instrumentation service sets it up.
 */
public interface AgentCounters extends ClassFileTransformer {

    /** Mode switch that rule evaluators read; always 0. */
    int mode = 0;

    /**
     * Instruments the class now, on the calling thread.
     */
    byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, byte[] classfileBuffer)
            throws InstrumentationException;

    void setRuntimeSettings(AgentRuntimeSettings runtimeSettings);

    /**
     * Sets the scanner that is told of each class the transformer sees loaded.
     */
    void setMonitor(TransactionClassScanner monitor);
}
