package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * Reads an Axis2 call from its message context.
 */
class Axis2ServiceHandlerFactory implements InterceptorFactory {

    public IncomingWebServiceCall create(Object invokedObject, String className, String methodName, Object[] args) {
        WebServiceEndpointInfo info = new WebServiceEndpointInfo(args[0]);
        return new IncomingWebServiceCall(info.getTargetName(), info.getOperationName(), null, info.getRequestUri());
    }
}
