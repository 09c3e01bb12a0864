package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Whether correlation debugging is on: it follows the debug level of the
 * transaction monitor's logger.
 */
public class DebugConfig {
    private static final Logger LOG = Logger.getLogger(DebugConfig.class);

    public boolean isEnabled() {
        return LOG.isDebugEnabled();
    }
}
