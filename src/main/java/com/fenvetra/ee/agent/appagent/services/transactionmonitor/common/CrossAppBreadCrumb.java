package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * How a call that crossed from another application reached this one.
 */
public final class CrossAppBreadCrumb {
    public enum CallType {
        SYNC,
        ASYNC
    }

    private CrossAppBreadCrumb() {
    }
}
