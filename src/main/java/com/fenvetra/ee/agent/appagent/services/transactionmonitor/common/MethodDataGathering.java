package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.MethodDataConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.MethodDataMatcher;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataMatchCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads values from an intercepted call (a parameter or the return value,
 * through the configured getter chain) and checks the call against the
 * match conditions of a data gathering rule.
 */
public final class MethodDataGathering {
    private static final Logger LOG = Logger.getLogger(MethodDataGathering.class.getName());

    private MethodDataGathering() {
    }

    public static boolean passesFilter(MethodInvocationDataMatchCondition[] conditions, Object target,
                                       String className, String methodName, Object[] params, Throwable exception,
                                       Object returnValue) {
        if (conditions == null || conditions.length == 0) {
            return true;
        }
        List<MethodDataConfig> configs = new ArrayList<MethodDataConfig>(conditions.length);
        for (MethodInvocationDataMatchCondition condition : conditions) {
            configs.add(new MethodDataConfig(condition));
        }
        return MethodDataMatcher.matchAll(configs,
                new MethodExecutionEnvironment(target, className, methodName, params, exception, returnValue));
    }

    public static String gatherValue(Object target, String className, String methodName, Object[] params,
                                     Object returnValue, MethodInvocationDataGathererConfig config,
                                     boolean warnOnFailure) {
        if (config == null) {
            return null;
        }
        Object value;
        if (config.isReturnValue()) {
            value = returnValue;
        } else {
            int position = config.getPosition();
            value = params != null && position >= 0 && position < params.length ? params[position] : null;
        }
        ObjectDataTransformer transformer = config.getObjectDataTransformer();
        String[] getters = transformer != null ? transformer.getObjectStateGetterMethods() : null;
        if (value != null && getters != null && getters.length > 0) {
            try {
                value = PayloadExtractor.invokeGetters(value, getters);
            } catch (ReflectiveOperationException e) {
                if (warnOnFailure) {
                    LOG.warn("Cannot read " + config.getName() + " of " + className + "." + methodName, e);
                } else if (LOG.isDebugEnabled()) {
                    LOG.debug("Cannot read " + config.getName() + " of " + className + "." + methodName, e);
                }
                return null;
            }
        }
        return value != null ? value.toString() : null;
    }
}
