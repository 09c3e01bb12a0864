package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataMatchCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;
import com.fenvetra.util.org.apache.log4j.Logger;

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
            return ReflectionHelper.resolveChain(value, getters);
        } catch (ReflectionException2 e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Cannot read the payload of " + className + "." + methodName, e);
            }
            return null;
        }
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
