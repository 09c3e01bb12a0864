package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

/**
 * Flow switch of the JMS message helper: when set, loops over message properties stop after the first.
 */
final class JmsFlags {
    static volatile boolean altFlow;

    private JmsFlags() {
    }
}
