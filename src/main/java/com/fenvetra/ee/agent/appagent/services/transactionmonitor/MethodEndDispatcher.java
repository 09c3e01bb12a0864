package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Passes the end of a monitored method to a method end handler; a failing handler is logged and
 * never reaches the application.
 */
public final class MethodEndDispatcher {
    private static final Logger LOG = Logger.getLogger(MethodEndDispatcher.class.getName());

    private MethodEndDispatcher() {
    }

    public static void dispatch(MethodEndHandler handler, Object target, String className, String methodName,
            Object[] args, Throwable thrown, Object returnValue, int interceptorId) {
        if (handler == null) {
            return;
        }
        try {
            handler.onMethodEnd(null, target, className, methodName, args, thrown, returnValue, interceptorId);
        } catch (Throwable t) {
            LOG.error("Method end handling failed for " + className + "." + methodName, t);
        }
    }
}
