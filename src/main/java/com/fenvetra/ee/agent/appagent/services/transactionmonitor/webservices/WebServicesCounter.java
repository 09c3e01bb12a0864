package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * Branch counter that the web services instrumentation setup consults and updates.
 */
public final class WebServicesCounter {

    public static volatile int value;

    private WebServicesCounter() {
    }
}
