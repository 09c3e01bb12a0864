package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

/**
 * State objects that interceptors hand from onMethodBegin to onMethodEnd.
 */
final class InterceptorMarkers {
    static final Object SKIPPED = new Object();

    private InterceptorMarkers() {
    }
}
