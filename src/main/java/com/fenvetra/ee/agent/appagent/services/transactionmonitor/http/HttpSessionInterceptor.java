package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletSessionInterceptor;

public class HttpSessionInterceptor extends ServletSessionInterceptor {

    @Override
    public String getDescription() {
        return "Gives the running transaction the id of the HTTP session that the intercepted call returns";
    }
}
