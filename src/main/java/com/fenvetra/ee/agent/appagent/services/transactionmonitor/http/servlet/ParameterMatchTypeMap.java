package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ParameterMatchType;

/**
 * Maps each parameter match type to the case that handles it: 1 existence, 2 non-existence, 3 value comparison.
 */
final class ParameterMatchTypeMap {
    static final int[] matchTypeOrdinals = new int[ParameterMatchType.values().length];

    static {
        matchTypeOrdinals[ParameterMatchType.CHECK_FOR_EXISTENCE.ordinal()] = 1;
        matchTypeOrdinals[ParameterMatchType.CHECK_FOR_NON_EXISTENCE.ordinal()] = 2;
        matchTypeOrdinals[ParameterMatchType.COMPARE_VALUE.ordinal()] = 3;
    }

    private ParameterMatchTypeMap() {
    }
}
