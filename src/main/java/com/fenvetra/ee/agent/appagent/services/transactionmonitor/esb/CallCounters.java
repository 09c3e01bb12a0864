package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

/**
 * Count of the OSB HTTP exit calls whose URL could not be read.
 */
final class CallCounters {
    static volatile int count;

    private CallCounters() {
    }
}
