package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

/**
 * Reads the value that a data gatherer names from an intercepted call, as text.
 */
public final class DataGathererEvaluator {

    private DataGathererEvaluator() {
    }

    public static String extractString(Object invokedObject, String className, String methodName, Object[] params,
                                       Object returnValue, MethodInvocationDataGathererConfig gatherer) {
        return PayloadExtractor.extractName(invokedObject, className, methodName, params, returnValue, gatherer);
    }
}
