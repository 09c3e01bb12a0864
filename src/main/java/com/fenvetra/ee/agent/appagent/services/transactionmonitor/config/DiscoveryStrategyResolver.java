package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BTLookup;

public interface DiscoveryStrategyResolver extends BTLookup {
    NamingScheme resolve(String namingSchemeType);
}
