package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BaseMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassCandidate;

/**
 * The method filter of the exit rule of the service monitor configurer: a program's main methods.
 */
public class ExitRuleCallback extends BaseMatcher {
    private final ServiceMonitorConfigurer owner;

    public ExitRuleCallback(ServiceMonitorConfigurer owner) {
        this.owner = owner;
    }

    @Override
    public boolean matches(ClassCandidate candidate) {
        return MainMethodRule.isMainMethod(candidate);
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(owner) + ExitRuleCallback.class.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ExitRuleCallback && ((ExitRuleCallback) o).owner == owner;
    }
}
