package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorReportInterceptor;

public class ServletResponseInterceptor extends HttpErrorReportInterceptor {

    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.nextInterceptorId();

    @Override
    public String getName() {
        return "ServletResponseInterceptor";
    }

    @Override
    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }
}
