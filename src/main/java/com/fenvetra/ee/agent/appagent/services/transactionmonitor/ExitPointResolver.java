package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Names the backend of a cache exit point from the cache object itself, and hands the correlation
 * header of a cache call to the call's argument.
 */
public final class ExitPointResolver {
    static final String NAME_ACCESSOR = "getName";

    private ExitPointResolver() {
    }

    public static String resolveName(Logger logger, Object instance) {
        if (instance == null) {
            return null;
        }
        try {
            Object name = ReflectionHelper.invokeNoArgMethod(instance, NAME_ACCESSOR);
            return name != null ? name.toString() : null;
        } catch (Exception e) {
            if (logger != null && logger.isDebugEnabled()) {
                logger.debug("Cannot read the name of " + instance.getClass().getName(), e);
            }
            return null;
        }
    }

    public static boolean resolve(Logger logger, String correlationHeader, Object argument) {
        return ReflectionFlags.setValue(logger, argument, correlationHeader);
    }
}
