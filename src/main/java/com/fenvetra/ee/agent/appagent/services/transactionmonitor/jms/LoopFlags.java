package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

/**
 * Loop switch of the JMS package registry: when not zero, loops over definitions stop after the first.
 */
final class LoopFlags {
    static volatile int breakAfterFirst;

    private LoopFlags() {
    }
}
