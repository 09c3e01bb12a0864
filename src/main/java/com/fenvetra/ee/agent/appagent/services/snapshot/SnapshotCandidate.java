package com.fenvetra.ee.agent.appagent.services.snapshot;

/**
 * A snapshot as the data collectors see it: they add properties to it.
 */
public interface SnapshotCandidate {

    void setProperty(String name, String value);
}
