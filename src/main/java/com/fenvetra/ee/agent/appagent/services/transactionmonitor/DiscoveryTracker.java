package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Follows business transaction discovery: the names that went to overflow
 * because the limit was reached are logged once, until they are registered.
 */
public class DiscoveryTracker {
    private static final Logger LOG = Logger.getLogger(DiscoveryTracker.class);

    private final Set<String> overflowed = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public void recordRegistered(String name, TransactionEntryPointType entryPointType, boolean dynamic) {
        overflowed.remove(entryPointType + "/" + name);
    }

    public void recordOverflow(String name, TransactionEntryPointType entryPointType, boolean dynamic) {
        if (overflowed.add(entryPointType + "/" + name) && LOG.isDebugEnabled()) {
            LOG.debug("Business transaction limit reached, " + name + " (" + entryPointType + ") goes to overflow");
        }
    }

    public void track(String name, TransactionEntryPointType entryPointType, boolean dynamic) {
        recordRegistered(name, entryPointType, dynamic);
    }
}
