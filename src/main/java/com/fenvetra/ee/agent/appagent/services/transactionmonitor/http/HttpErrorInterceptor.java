package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletErrorInterceptor;

public class HttpErrorInterceptor extends ServletErrorInterceptor {

    @Override
    public String getDescription() {
        return "Records the exception that an HTTP server hands to its error handling";
    }
}
