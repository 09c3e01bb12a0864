package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Reflective access to the objects of one class, kept per thread so that the looked-up methods need no locking.
 */
final class ThreadLocalHelper {
    private final Class<?> type;
    private final Map<String, Method> accessors = new HashMap<String, Method>();

    ThreadLocalHelper(Class<?> type) {
        this.type = type;
    }

    void invoke(Object target) throws Exception {
        if (target instanceof Runnable) {
            ((Runnable) target).run();
        } else if (target instanceof Callable) {
            ((Callable<?>) target).call();
        }
    }

    Object getValue(Object obj, String propertyName) throws Exception {
        if (obj == null || !type.isInstance(obj)) {
            return null;
        }
        Method accessor = accessors.get(propertyName);
        if (accessor == null) {
            accessor = type.getMethod(propertyName);
            accessor.setAccessible(true);
            accessors.put(propertyName, accessor);
        }
        return accessor.invoke(obj);
    }
}
