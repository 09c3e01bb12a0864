package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.DiscoveryStrategyResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.NamingScheme;

/**
 * Finds a naming scheme by its type among the naming schemes of all entry point monitors and their
 * discovery strategies.
 */
public final class NamingSchemeRegistry {
    public static int counter;

    private NamingSchemeRegistry() {
    }

    public static NamingScheme find(String type) {
        if (type == null) {
            return null;
        }
        for (EntryPointConfigurator configurator : TransactionMonitorService.entryPointDemarcators) {
            if (configurator == null) {
                continue;
            }
            NamingScheme scheme = configurator.getNamingSchemes().getNamingScheme(type);
            if (scheme == null && configurator.getLookup() instanceof DiscoveryStrategyResolver) {
                scheme = ((DiscoveryStrategyResolver) configurator.getLookup()).resolve(type);
            }
            if (scheme != null) {
                return scheme;
            }
        }
        return null;
    }
}
