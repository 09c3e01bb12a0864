package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Receives the backend discovery entries configured for its exit point.
 */
public interface IDiscoverableExitPointSink {
    void setDiscoveryEntries(DiscoveryEntryList entries, boolean discoveryEnabled);

    void setHasEntries(boolean hasEntries);
}
