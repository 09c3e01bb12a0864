package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * Branch switch that the service endpoint readers consult and flip.
 */
public final class EndpointFlag {

    public static volatile boolean state;

    private EndpointFlag() {
    }
}
