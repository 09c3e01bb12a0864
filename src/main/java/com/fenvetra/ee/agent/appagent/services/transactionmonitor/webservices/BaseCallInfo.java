package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

/**
 * Call information read from the intercepted invocation itself; subclasses read the web service details from
 * its arguments.
 */
public abstract class BaseCallInfo implements WebServiceCallInfo {
    protected final MethodExecutionEnvironment env;

    protected BaseCallInfo(MethodExecutionEnvironment env) {
        this.env = env;
    }

    public String resolveOperationName() {
        return getMethodName();
    }

    public String getOperationName() {
        return resolveOperationName();
    }

    public String getServiceName() {
        return getClassName();
    }

    public String getSoapAction() {
        return null;
    }

    public String getEndpointUrl() {
        return null;
    }

    public String getClassName() {
        return this.env.getClassName();
    }

    public String getMethodName() {
        return this.env.getMethodName();
    }

    public String getMethodDescriptor() {
        return null;
    }
}
