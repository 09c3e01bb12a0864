package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

/**
 * Flow switch of the IIOP server correlation interceptors.
 */
final class RmiState {
    static volatile boolean flowFlag;

    private RmiState() {
    }
}
