package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import java.lang.reflect.Method;

/**
 * Reads a JBossWS call: the endpoint that the handler serves and the operation that it invokes.
 */
public class JBossWsInterceptorFactory implements InterceptorFactory {

    static final InterceptorFactory CLASS_NAMED = (invoked, className, methodName, args) ->
            new IncomingWebServiceCall(simpleName(invoked, className), methodName, null, null);

    public IncomingWebServiceCall create(Object invokedObject, String className, String methodName, Object[] args) {
        Object endpoint = args != null && args.length > 0 && args[0] != null ? args[0] : invokedObject;
        Object name = call(endpoint, "getShortName");
        String serviceName = name != null ? name.toString() : simpleName(endpoint, className);
        Object address = call(endpoint, "getAddress");
        return new IncomingWebServiceCall(serviceName, methodName, null, address != null ? address.toString() : null);
    }

    static String simpleName(Object target, String fallback) {
        return target != null ? target.getClass().getSimpleName() : fallback;
    }

    static Object call(Object target, String methodName) {
        if (target == null) {
            return null;
        }
        try {
            Method method = target.getClass().getMethod(methodName);
            return method.invoke(target);
        } catch (Exception e) {
            return null;
        }
    }
}
