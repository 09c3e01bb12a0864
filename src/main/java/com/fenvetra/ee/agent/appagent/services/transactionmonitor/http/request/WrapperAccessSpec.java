package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.util.reflect.ReflectionAccessException;

/**
 * The chain of fields and methods that leads from a request wrapper to its parameters-parsed flag.
 */
class WrapperAccessSpec {

    private final String[][] steps;

    WrapperAccessSpec(String[]... steps) {
        this.steps = steps;
    }

    boolean matches(Object wrapper) throws ReflectionAccessException {
        Object value = wrapper;
        for (String[] step : this.steps) {
            if (value == null) {
                return false;
            }
            value = WrappedServletRequestParamSafetyTester.read(
                    WrappedServletRequestParamSafetyTester.AccessType.valueOf(step[0]), value, step[1]);
        }
        return value instanceof Boolean ? ((Boolean) value).booleanValue() : value != null;
    }
}
