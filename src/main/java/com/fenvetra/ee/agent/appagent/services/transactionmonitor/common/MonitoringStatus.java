package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import java.util.Observable;

/**
 * Whether monitoring is switched off; its observers are told, with the status
 * itself as argument, whenever that changes.
 */
public class MonitoringStatus extends Observable {
    private volatile boolean disabled;

    public boolean isDisabled() {
        return this.disabled;
    }
}
