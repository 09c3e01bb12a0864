package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataMatchCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;

/**
 * Finds the payload of a custom activity in an intercepted call: the return
 * value, a parameter or the invoked object, read through the configured
 * getter chain.
 */
public final class PayloadExtractor {
    private static final Logger LOG = Logger.getLogger(PayloadExtractor.class.getName());

    private PayloadExtractor() {
    }

    public static Object extractPayload(Object target, String className, String methodName, Object[] params,
                                        Object returnValue, MethodInvocationDataGathererConfig pointer) {
        if (pointer == null) {
            return target;
        }
        Object value;
        if (pointer.isReturnValue()) {
            value = returnValue;
        } else if (params != null && pointer.getPosition() >= 0 && pointer.getPosition() < params.length) {
            value = params[pointer.getPosition()];
        } else {
            value = target;
        }
        ObjectDataTransformer transformer = pointer.getObjectDataTransformer();
        String[] getters = transformer != null ? transformer.getObjectStateGetterMethods() : null;
        if (value == null || getters == null || getters.length == 0) {
            return value;
        }
        try {
            return invokeGetters(value, getters);
        } catch (ReflectiveOperationException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Cannot read the payload of " + className + "." + methodName, e);
            }
            return null;
        }
    }

    public static Object invokeGetters(Object target, String[] getters) throws ReflectiveOperationException {
        Object value = target;
        for (int i = 0; i < getters.length && value != null; i++) {
            value = invokeNoArg(value, getters[i]);
        }
        return value;
    }

    public static Object invokeNoArg(Object target, String methodName) throws ReflectiveOperationException {
        Method method;
        try {
            method = target.getClass().getMethod(methodName);
        } catch (NoSuchMethodException e) {
            method = findDeclared(target.getClass(), methodName);
        }
        method.trySetAccessible();
        return method.invoke(target);
    }

    private static Method findDeclared(Class<?> type, String methodName) throws NoSuchMethodException {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try {
                return current.getDeclaredMethod(methodName);
            } catch (NoSuchMethodException e) {
                continue;
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + methodName + "()");
    }

    public static String extractName(Object target, String className, String methodName, Object[] params,
                                     Object returnValue, MethodInvocationDataGathererConfig pointer) {
        Object value = extractPayload(target, className, methodName, params, returnValue, pointer);
        return value != null ? value.toString() : null;
    }

    public static boolean matchesCondition(MethodInvocationDataMatchCondition condition, Object target,
                                           String className, String methodName, Object[] params, Throwable thrown,
                                           Object returnValue) {
        if (condition == null || condition.getMatch() == null) {
            return true;
        }
        String value = extractName(target, className, methodName, params, returnValue,
                condition.getMethodDataGathererConfig());
        return value != null && condition.getMatch().matchString(value);
    }
}
