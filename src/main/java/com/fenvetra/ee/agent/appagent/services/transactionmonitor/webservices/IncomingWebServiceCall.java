package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.util.PropertyUtil;

import java.net.URI;
import java.net.URISyntaxException;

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

    /**
     * The host that the request URI names, else this machine, which serves the call.
     */
    @Override
    public String getHost() {
        try {
            String host = this.requestUri != null ? new URI(this.requestUri).getHost() : null;
            return host != null ? host : PropertyUtil.getHostInfo(null);
        } catch (URISyntaxException e) {
            return PropertyUtil.getHostInfo(null);
        }
    }

    @Override
    public String toString() {
        return this.serviceName + '.' + this.operationName;
    }
}
