package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorHandlerInterceptor;

public class ServletErrorInterceptor extends ErrorHandlerInterceptor {

    @Override
    public String getDescription() {
        return "Records the exception that a servlet container hands to its error handling";
    }
}
