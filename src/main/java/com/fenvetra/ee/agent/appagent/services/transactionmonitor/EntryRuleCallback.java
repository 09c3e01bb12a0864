package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BaseMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassCandidate;

/**
 * The method filter of the entry rule of the service monitor configurer: a program's main methods.
 */
public class EntryRuleCallback extends BaseMatcher {
    private final ServiceMonitorConfigurer owner;

    public EntryRuleCallback(ServiceMonitorConfigurer owner) {
        this.owner = owner;
    }

    @Override
    public boolean matches(ClassCandidate candidate) {
        return MainMethodRule.isMainMethod(candidate);
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(owner) + EntryRuleCallback.class.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EntryRuleCallback && ((EntryRuleCallback) o).owner == owner;
    }
}
