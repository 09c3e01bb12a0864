package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ComponentEntry;

import java.util.List;

/**
 * Identifies a call that a transaction is kept under: its name, its tag and
 * the exit points it passed through.
 */
public interface CallKey {
    String getName();

    String getTag();

    List<ComponentEntry> getExitPoints();
}
