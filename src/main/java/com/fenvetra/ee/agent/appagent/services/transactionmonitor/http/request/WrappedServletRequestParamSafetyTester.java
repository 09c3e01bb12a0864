package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.util.reflect.ReflectionAccessException;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;

/**
 * Reads, step by step, whether the request that a wrapper holds has parsed its parameters already, so that the
 * agent may read them without consuming the request body.
 */
final class WrappedServletRequestParamSafetyTester {

    enum AccessType {
        FIELD,
        METHOD
    }

    private WrappedServletRequestParamSafetyTester() {
    }

    static Object read(AccessType type, Object target, String name) throws ReflectionAccessException {
        return type == AccessType.METHOD ? ReflectionHelper.invokeNoArgMethod(target, name)
                : ReflectionHelper.getFieldValue(target, name, true);
    }
}
