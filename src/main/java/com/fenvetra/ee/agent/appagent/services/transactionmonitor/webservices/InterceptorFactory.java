package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * Reads the incoming web service call of one web service stack from an intercepted invocation.
 */
public interface InterceptorFactory {
    IncomingWebServiceCall create(Object invokedObject, String className, String methodName, Object[] args);
}
