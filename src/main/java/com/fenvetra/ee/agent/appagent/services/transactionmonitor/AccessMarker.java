package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The parameter type of the constructors through which nested helpers of the transaction monitor
 * are created from their outer classes.
 */
public final class AccessMarker {
    private AccessMarker() {
    }
}
