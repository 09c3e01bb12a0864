package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;

/**
 * Reads the names of a web service client object through the getters that {@link WebServiceReflector} and
 * {@link ReflectiveNameAccessor} know; each read gives null when the object does not have them.
 */
public final class ReflectiveInvoker {

    private ReflectiveInvoker() {
    }

    public static String readStringChain(Object target) {
        if (target == null) {
            return null;
        }
        String name = new ReflectiveNameAccessor(target).getFullName();
        return name == null || name.length() == 0 ? null : name;
    }

    public static String invokeStringGetter(Object target) {
        Object value = invokeObjectGetter(target);
        if (value == null) {
            return null;
        }
        String name = WebServiceReflector.getValueString(value);
        return name == null || name.length() == 0 ? null : name;
    }

    public static Object invokeObjectGetter(Object target) {
        if (target == null) {
            return null;
        }
        try {
            return ReflectionHelper.invokeNoArgMethod(target, WebServiceReflector.PRIMARY_FIELD);
        } catch (ReflectionException2 e) {
            return null;
        }
    }
}
