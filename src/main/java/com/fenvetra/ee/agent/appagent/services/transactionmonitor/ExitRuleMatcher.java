package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransactionMatcher;

/**
 * Lets the exit rule of the service monitor configurer look at classes while the configurer is enabled.
 */
public class ExitRuleMatcher extends TransactionMatcher {
    private final ServiceMonitorConfigurer owner;

    public ExitRuleMatcher(ServiceMonitorConfigurer owner) {
        this.owner = owner;
    }

    @Override
    public boolean matches(ClassContext clazz) {
        return ServiceMonitorConfigurer.enabled;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(owner) + ExitRuleMatcher.class.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ExitRuleMatcher && ((ExitRuleMatcher) o).owner == owner;
    }
}
