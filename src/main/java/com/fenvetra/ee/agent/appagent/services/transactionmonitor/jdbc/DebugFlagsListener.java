package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Brings the debug and verbose switches of the JDBC monitor in line with its logger whenever the flags change.
 */
public class DebugFlagsListener {
    private static final Logger logger = Logger.getLogger(DebugFlags.class.getName());

    public void flagsChanged() {
        DebugFlags.debugEnabled = logger.isDebugEnabled();
        DebugFlags.verbose = DebugFlags.enabled && logger.isTraceEnabled();
    }
}
