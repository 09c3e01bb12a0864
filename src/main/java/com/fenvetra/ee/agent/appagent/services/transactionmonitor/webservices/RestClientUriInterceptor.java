package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * Exit point on the response and fault handling of a web service client call; the call details are read as
 * {@link ServletExitCallInterceptor} reads them.
 */
public class RestClientUriInterceptor extends ServletExitCallInterceptor {

    @Override
    public String getName() {
        return "RestClientUriInterceptor";
    }

    @Override
    public String getDescription() {
        return "Exit point on the response and fault handling of a web service client call";
    }
}
