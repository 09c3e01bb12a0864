package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

public enum URISuffixScheme {
    NONE,
    PARAM_VALUE,
    HEADER_VALUE,
    COOKIE_VALUE
}
