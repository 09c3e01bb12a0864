package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.DiscoveryStrategyResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.NamingScheme;

/**
 * Discovery of the entry points that have no naming schemes of their own: their business
 * transactions are found and named from the custom match point definitions alone.
 */
public class DefaultDiscoveryStrategyResolver extends PojoTransactionDetector implements DiscoveryStrategyResolver {

    public DefaultDiscoveryStrategyResolver() {
        super(TransactionMonitorService.getAgentContext());
    }

    public NamingScheme resolve(String namingSchemeType) {
        return null;
    }

    public boolean isEnabled() {
        return TransactionMonitorService.getTransactionMonitor().isMonitoringEnabled();
    }
}
