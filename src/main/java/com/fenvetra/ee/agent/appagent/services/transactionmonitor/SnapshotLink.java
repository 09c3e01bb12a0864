package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The node of a thread's call graph that a correlated transaction's snapshot is attached to.
 */
public class SnapshotLink {
    public void attach(Object node) {
    }
}
