package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.Comparator;

/**
 * Orders backend discovery entries by priority, highest first.
 */
class DiscoveryEntryComparator implements Comparator<BackendDefinition> {

    public int compare(BackendDefinition first, BackendDefinition second) {
        return Integer.compare(second.d(), first.d());
    }
}
