package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

public enum ErrorType {
    THROWABLE,
    STACK_TRACE,
    AGENT_INTERNAL_ERROR,
    HTTP_CODE,
    HTTP_PAGE
}
