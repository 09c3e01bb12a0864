package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * The web service endpoint that an outgoing call addresses, read from its request container.
 */
public interface ServiceEndpoint extends WebServiceCallInfo {

    String getSimpleName();

    String getClassName();

    String getRequestUri();

    default String getServiceName() {
        return getSimpleName();
    }

    default String getOperationName() {
        return null;
    }

    default String getSoapAction() {
        return null;
    }

    default String getEndpointUrl() {
        return getRequestUri();
    }
}
