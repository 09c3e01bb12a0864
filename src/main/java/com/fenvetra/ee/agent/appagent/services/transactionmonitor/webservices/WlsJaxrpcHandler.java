package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * Reads a WebLogic JAX-RPC call: the invoked service component and the operation of its message context.
 */
public class WlsJaxrpcHandler implements InterceptorFactory {

    public IncomingWebServiceCall create(Object invokedObject, String className, String methodName, Object[] args) {
        Object messageContext = args != null && args.length > 0 ? args[0] : null;
        Object operation = JBossWsInterceptorFactory.call(messageContext, "getOperationName");
        if (operation == null) {
            operation = JBossWsInterceptorFactory.call(JBossWsInterceptorFactory.call(messageContext, "getOperation"),
                    "getName");
        }
        return new IncomingWebServiceCall(JBossWsInterceptorFactory.simpleName(invokedObject, className),
                operation != null ? operation.toString() : methodName, null, null);
    }
}
