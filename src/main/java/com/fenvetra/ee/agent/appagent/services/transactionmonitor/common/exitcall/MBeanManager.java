package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

/**
 * Switch cases of {@link ExitCallDefinitionMatcher}, by ordinal of
 * {@link POJOMatchType}: 1 the class itself, 2 a subclass, 3 an implementation
 * of the interface, 4 anywhere in the class hierarchy; 0 for none.
 */
final class MBeanManager {

    static final int[] ordinals = new int[POJOMatchType.values().length];

    static {
        ordinals[POJOMatchType.MATCHES_CLASS.ordinal()] = 1;
        ordinals[POJOMatchType.INHERITS_FROM_CLASS.ordinal()] = 2;
        ordinals[POJOMatchType.IMPLEMENTS_INTERFACE.ordinal()] = 3;
        ordinals[POJOMatchType.EJB.ordinal()] = 4;
    }

    private MBeanManager() {
    }
}
