package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.HeaderBuilder;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Puts a correlation header on the message or context object of an outgoing call: into it when it
 * is a map, else through its public put, setAttribute or setProperty method taking a name and a
 * value.
 */
public final class ReflectionFlags {
    private static final String[] SETTERS = {"put", "setAttribute", "setProperty"};

    public static boolean state;

    private ReflectionFlags() {
    }

    @SuppressWarnings("unchecked")
    public static boolean setValue(Logger logger, Object target, String value) {
        if (target == null || value == null) {
            return false;
        }
        if (target instanceof Map) {
            ((Map<Object, Object>) target).put(HeaderBuilder.CORRELATION_HEADER, value);
            return true;
        }
        for (String setter : SETTERS) {
            for (Method method : target.getClass().getMethods()) {
                Class<?>[] types = method.getParameterTypes();
                if (method.getName().equals(setter) && types.length == 2 && types[0].isAssignableFrom(String.class)
                        && types[1].isAssignableFrom(String.class)) {
                    try {
                        method.invoke(target, HeaderBuilder.CORRELATION_HEADER, value);
                        return true;
                    } catch (Exception e) {
                        if (logger != null && logger.isDebugEnabled()) {
                            logger.debug("Cannot set the correlation header on " + target.getClass().getName(), e);
                        }
                        return false;
                    }
                }
            }
        }
        if (logger != null && logger.isDebugEnabled()) {
            logger.debug("No way to set the correlation header on " + target.getClass().getName());
        }
        return false;
    }
}
