package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The entry rule that an entry point monitor registers when no match point configuration names
 * one: its entry points are those of the monitor's service configuration.
 */
public class DefaultEntryRule {
    private final Object serviceConfig;

    public DefaultEntryRule(Object serviceConfig) {
        this.serviceConfig = serviceConfig;
    }

    @Override
    public String toString() {
        return "DefaultEntryRule[" + serviceConfig + "]";
    }
}
