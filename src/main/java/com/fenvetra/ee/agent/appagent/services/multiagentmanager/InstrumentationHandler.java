package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The instrumentation handed to the agents that the manager starts: calls go to the host JVM's instrumentation.
 */
class InstrumentationHandler implements InvocationHandler {

    private final Instrumentation instrumentation;
    private final Logger logger;

    InstrumentationHandler(Instrumentation instrumentation, Logger logger) {
        this.instrumentation = instrumentation;
        this.logger = logger;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (logger.isDebugEnabled()) {
            logger.debug("Started agent calls Instrumentation." + method.getName());
        }
        try {
            return method.invoke(instrumentation, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
