package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

/**
 * Switch cases of POJO match types, by ordinal of {@link POJOMatchType}
 * (1 class name, 2 interface, 3 superclass, 4 annotation); 0 for none.
 */
final class RuleTypeSwitchMap {

    static final int[] ordinalMap = new int[POJOMatchType.values().length];

    static {
        ordinalMap[POJOMatchType.MATCHES_CLASS.ordinal()] = 1;
        ordinalMap[POJOMatchType.IMPLEMENTS_INTERFACE.ordinal()] = 2;
        ordinalMap[POJOMatchType.INHERITS_FROM_CLASS.ordinal()] = 3;
        ordinalMap[POJOMatchType.HAS_CLASS_ANNOTATION.ordinal()] = 4;
    }

    private RuleTypeSwitchMap() {
    }
}
