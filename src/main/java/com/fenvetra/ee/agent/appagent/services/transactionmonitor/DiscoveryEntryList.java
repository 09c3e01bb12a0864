package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The backend discovery entries of one exit point, highest priority first.
 */
public class DiscoveryEntryList extends ArrayList<BackendDefinition> {
    private static final long serialVersionUID = 1L;

    public DiscoveryEntryList(Collection<BackendDefinition> entries) {
        super(entries);
    }
}
