package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * What an incoming web service call names: the service, the operation, the SOAP action and the request URI.
 */
public class IncomingWebServiceCall implements NameAccessor {
    private final String serviceName;
    private final String operationName;
    private final String soapAction;
    private final String requestUri;

    public IncomingWebServiceCall(String serviceName, String operationName, String soapAction, String requestUri) {
        this.serviceName = serviceName;
        this.operationName = operationName;
        this.soapAction = soapAction;
        this.requestUri = requestUri;
    }

    public String getServiceName() {
        return this.serviceName;
    }

    public String getOperationName() {
        return this.operationName;
    }

    public String getSoapAction() {
        return this.soapAction;
    }

    public String getRequestUri() {
        return this.requestUri;
    }

    @Override
    public String getValue() {
        return this.serviceName;
    }

    @Override
    public String getMethodName() {
        return this.operationName;
    }

    @Override
    public String getUser() {
        return this.soapAction;
    }

    @Override
    public String getPath() {
        return this.requestUri;
    }

    @Override
    public String getQuery() {
        return null;
    }

    @Override
    public String toString() {
        return this.serviceName + '.' + this.operationName;
    }
}
