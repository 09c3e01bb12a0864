package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

/**
 * Mode switch of the RMI socket exit call: 0 returns the first endpoint that resolves.
 */
final class RmiFlags {
    static volatile int state;

    private RmiFlags() {
    }
}
