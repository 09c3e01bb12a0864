package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * What an outgoing web service call addresses: the service, its operation, the SOAP action and the endpoint.
 */
public interface WebServiceCallInfo {
    String getServiceName();

    String getOperationName();

    String getSoapAction();

    String getEndpointUrl();

    default String getTransportUrl() {
        return getEndpointUrl();
    }

    default String getEndpointAddress() {
        return getEndpointUrl();
    }
}
