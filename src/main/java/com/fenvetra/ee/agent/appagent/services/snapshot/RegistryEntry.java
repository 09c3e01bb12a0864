package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * A call that the snapshot registry recorded for a signature; flagged once the signature is seen under another name.
 */
class RegistryEntry implements SnapshotTarget {

    private static final Logger logger = Logger.getLogger(RegistryEntry.class);

    private final CallType callType;
    private final String name;
    private volatile boolean flagged;

    RegistryEntry(final CallType callType, final String name) {
        this.callType = callType;
        this.name = name;
    }

    public CallType getCallType() {
        return this.flagged ? null : this.callType;
    }

    public String getName() {
        return this.name;
    }

    boolean isFlagged() {
        return this.flagged;
    }

    void flag(final String key) {
        this.flagged = true;
        if (logger.isDebugEnabled()) {
            logger.debug(key);
        }
    }
}
