package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of interceptor bindings that a rule registrar applies together.
 */
class InterceptorRuleGroup {
    private final String name;
    private final List<InterceptorBinding> bindings;

    InterceptorRuleGroup(Object owner, String name, List<InterceptorBinding> bindings) {
        this.name = name;
        this.bindings = bindings != null ? bindings : new ArrayList<InterceptorBinding>();
    }

    static List<InterceptorBinding> getBindings(InterceptorRuleGroup group) {
        return group.bindings;
    }

    static String getName(InterceptorRuleGroup group) {
        return group.name;
    }
}
