package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * Reads an Axis call from its message context.
 */
class AxisServiceHandlerFactory implements InterceptorFactory {

    public IncomingWebServiceCall create(Object invokedObject, String className, String methodName, Object[] args) {
        ReflectiveWebServiceInfo info = new ReflectiveWebServiceInfo(args[0]);
        return new IncomingWebServiceCall(info.getTargetName(), methodName, null, info.getRequestUri());
    }
}
