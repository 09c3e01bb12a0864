package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.controller.api.dto.InfoPointGathererConfig;
import com.fenvetra.ee.controller.api.dto.InfoPointMetricDefinition;
import com.fenvetra.ee.controller.api.dto.InstrumentationPoint;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataMatchCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

/**
 * An information point as the controller configured it: the method it is on, the conditions a call must meet
 * to be reported and the custom metrics gathered from each reported call.
 */
public class InfoPointMatch extends InfoPoint {

    private static final InfoPointMetricDefinition[] NO_METRICS = new InfoPointMetricDefinition[0];

    private final POJOMethodDefinition methodDefinition;
    private final InfoPointMetricDefinition[] metricDefinitions;

    public InfoPointMatch(InfoPointGathererConfig config) {
        super(config.getName(), config.getName());
        InstrumentationPoint point = config.getInstrumentationPoint();
        this.methodDefinition = point.getMethodDefinition();
        InfoPointMetricDefinition[] metrics = point.getCustomMetricDefinitions();
        this.metricDefinitions = metrics != null ? metrics : NO_METRICS;
    }

    public POJOMethodDefinition getMethodDefinition() {
        return methodDefinition;
    }

    public MethodInvocationDataMatchCondition[] getFilterConfig() {
        return methodDefinition.getMatchConditions();
    }

    public String getInfoPointKey() {
        return getName();
    }

    public InfoPointMetricDefinition[] getMetricDefinitions() {
        return metricDefinitions;
    }

    /**
     * Tells whether a call of the named method on the given class (or object) is a call of this info point.
     */
    public boolean matches(Object target, String className, String methodName) {
        if (methodName == null || !methodName.equals(methodDefinition.getMethodName())) {
            return false;
        }
        String declared = methodDefinition.getClassName();
        if (declared == null || declared.equals(className)) {
            return true;
        }
        POJOMatchType matchType = methodDefinition.getMatchType();
        if (target == null || matchType == null || matchType == POJOMatchType.MATCHES_CLASS) {
            return false;
        }
        return hasSupertype(target.getClass(), declared);
    }

    private static boolean hasSupertype(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            if (c.getName().equals(name)) {
                return true;
            }
            for (Class<?> i : c.getInterfaces()) {
                if (hasSupertype(i, name)) {
                    return true;
                }
            }
        }
        return false;
    }
}
