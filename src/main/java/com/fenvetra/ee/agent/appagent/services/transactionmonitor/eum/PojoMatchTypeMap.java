package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

/**
 * Maps each POJO match type to the matcher case that handles it: 1 class, 2 superclass, 3 interface,
 * 4 annotation.
 */
final class PojoMatchTypeMap {
    static final int[] ordinals = new int[POJOMatchType.values().length];

    static {
        ordinals[POJOMatchType.MATCHES_CLASS.ordinal()] = 1;
        ordinals[POJOMatchType.INHERITS_FROM_CLASS.ordinal()] = 2;
        ordinals[POJOMatchType.IMPLEMENTS_INTERFACE.ordinal()] = 3;
        ordinals[POJOMatchType.HAS_CLASS_ANNOTATION.ordinal()] = 4;
    }

    private PojoMatchTypeMap() {
    }
}
