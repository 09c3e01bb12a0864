package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;

/**
 * Reads the type that a message payload declares through a public no-argument type accessor, so
 * that typed control messages can be told apart from the requests that start transactions.
 */
public final class PayloadTypeReader {
    private static final String[] TYPE_ACCESSORS = {"getType", "type"};

    private PayloadTypeReader() {
    }

    public static String readType(Logger logger, Object payload) {
        if (payload == null) {
            return null;
        }
        for (String accessor : TYPE_ACCESSORS) {
            try {
                Method method = payload.getClass().getMethod(accessor);
                if (method.getParameterTypes().length == 0 && method.getReturnType() != Void.TYPE) {
                    Object type = method.invoke(payload);
                    return type != null ? type.toString() : null;
                }
            } catch (NoSuchMethodException e) {
                continue;
            } catch (Exception e) {
                if (logger != null && logger.isDebugEnabled()) {
                    logger.debug("Cannot read the type of " + payload.getClass().getName(), e);
                }
                return null;
            }
        }
        return null;
    }
}
