package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Runs the JMX actions of a runbook with the class loader of the application that owns the MBeans as the
 * thread's context class loader.
 */
public class JmxInvocationInterceptor {

    private final ClassLoader loader;

    public JmxInvocationInterceptor(ClassLoader loader) {
        this.loader = loader;
    }

    public Object execute(PrivilegedExceptionAction<?> action) throws Throwable {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            return action.run();
        } catch (PrivilegedActionException e) {
            throw e.getException();
        } finally {
            thread.setContextClassLoader(previous);
        }
    }
}
