package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * Branch switch that the web service instrumentation consults and flips.
 */
public final class InstrumentationFlag {

    public static volatile boolean state;

    private InstrumentationFlag() {
    }
}
