package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * Reads a Spring Web Services call from its message context: the SOAP action of the request names the operation.
 */
public class SpringWebServiceHandler implements InterceptorFactory {

    public IncomingWebServiceCall create(Object invokedObject, String className, String methodName, Object[] args) {
        Object messageContext = args != null && args.length > 0 ? args[0] : null;
        Object request = JBossWsInterceptorFactory.call(messageContext, "getRequest");
        Object action = JBossWsInterceptorFactory.call(request, "getSoapAction");
        String soapAction = action != null ? action.toString().replace("\"", "") : null;
        String operation = methodName;
        if (soapAction != null && soapAction.length() > 0) {
            int slash = Math.max(soapAction.lastIndexOf('/'), soapAction.lastIndexOf('#'));
            operation = soapAction.substring(slash + 1);
        }
        return new IncomingWebServiceCall(JBossWsInterceptorFactory.simpleName(invokedObject, className), operation,
                soapAction, null);
    }
}
