package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * A component that runs only while it is switched active.
 */
public interface Activatable {

    void setActive(boolean active);
}
