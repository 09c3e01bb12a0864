package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

/**
 * Branch switch of the POJO identifier interceptor's handler look-ups.
 */
final class PojoFlowState {
    static volatile int branchState;

    private PojoFlowState() {
    }
}
