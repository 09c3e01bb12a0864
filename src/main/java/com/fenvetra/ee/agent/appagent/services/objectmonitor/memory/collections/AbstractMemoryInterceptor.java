package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.MemoryMonitorState;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService2;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Base of the object monitor's interceptors: while memory monitoring is enabled, hands each intercepted call to
 * the subclass's hook; failures are logged, never thrown into the application.
 */
public abstract class AbstractMemoryInterceptor extends AFastMethodInterceptor {

    private static final Logger LOG = Logger.getLogger(AbstractMemoryInterceptor.class.getName());

    public static boolean stopAfterFirst;

    protected Object onIntercept(Object invokingObject, String className, String methodName, Object[] args,
            int interceptorId) {
        return null;
    }

    protected Object onInvoke(Object target, String methodName, String className, Object[] args, int interceptorId) {
        return null;
    }

    public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] paramValues,
            int transformationId) {
        if (!MemoryMonitorState.isEnabled()) {
            return null;
        }
        try {
            Object state = onIntercept(invokedObject, className, methodName, paramValues, transformationId);
            Object other = onInvoke(invokedObject, methodName, className, paramValues, transformationId);
            return state != null ? state : other;
        } catch (Throwable t) {
            LOG.debug("Memory interceptor " + getClass().getSimpleName() + " failed on " + className + "." + methodName, t);
            return null;
        }
    }

    public void onMethodEnd(Object state, Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrown, Object returnValue, int transformationId) {
    }

    /**
     * Drops the memory records when the application resets the monitored structure.
     */
    protected void resetMemory() {
        if (ObjectMonitorService2.getMemoryManager() != null) {
            ObjectMonitorService2.getMemoryManager().clearMemory();
        }
    }

    protected void notifyMatch() {
        if (LOG.isDebugEnabled()) {
            LOG.debug(getClass().getSimpleName() + " matched its class");
        }
    }
}
