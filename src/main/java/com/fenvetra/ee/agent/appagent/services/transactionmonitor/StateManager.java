package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Holds the latest state handed on from the thread contexts of entry points.
 */
public class StateManager {
    private volatile Object state;

    public void update(Object state) {
        if (state != null) {
            this.state = state;
        }
    }
}
