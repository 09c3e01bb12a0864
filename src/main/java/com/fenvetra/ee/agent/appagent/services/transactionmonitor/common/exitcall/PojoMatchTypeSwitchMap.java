package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

/**
 * Switch cases of POJO match types, by ordinal of {@link POJOMatchType}
 * (1 method of the class, 2 annotated class, 3 interface, 4 class hierarchy); 0 for none.
 */
final class PojoMatchTypeSwitchMap {

    static final int[] ordinalMap = new int[POJOMatchType.values().length];

    static {
        ordinalMap[POJOMatchType.MATCHES_CLASS.ordinal()] = 1;
        ordinalMap[POJOMatchType.IMPLEMENTS_INTERFACE.ordinal()] = 3;
        ordinalMap[POJOMatchType.INHERITS_FROM_CLASS.ordinal()] = 4;
        ordinalMap[POJOMatchType.HAS_CLASS_ANNOTATION.ordinal()] = 2;
    }

    private PojoMatchTypeSwitchMap() {
    }
}
