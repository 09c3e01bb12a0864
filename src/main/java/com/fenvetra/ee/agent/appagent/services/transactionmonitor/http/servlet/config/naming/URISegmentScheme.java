package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

public enum URISegmentScheme {
    FIRST_N_SEGMENTS,
    LAST_N_SEGMENTS
}
