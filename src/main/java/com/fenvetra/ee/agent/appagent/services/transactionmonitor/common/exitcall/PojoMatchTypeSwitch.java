package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

/**
 * Switch cases of POJO match types, by ordinal of {@link POJOMatchType}
 * (1 method of the class, 2 annotated class, 3 interface); 0 for none.
 */
final class PojoMatchTypeSwitch {

    static final int[] ordinals = new int[POJOMatchType.values().length];

    static {
        ordinals[POJOMatchType.MATCHES_CLASS.ordinal()] = 1;
        ordinals[POJOMatchType.IMPLEMENTS_INTERFACE.ordinal()] = 3;
        ordinals[POJOMatchType.INHERITS_FROM_CLASS.ordinal()] = 4;
        ordinals[POJOMatchType.HAS_CLASS_ANNOTATION.ordinal()] = 2;
    }

    private PojoMatchTypeSwitch() {
    }
}
