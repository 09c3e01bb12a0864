package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BTLookup;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMatcher;

public interface EntryPointResolver {
    ResolvedEntryPoint resolveEntryPoint(ServiceEndpointRegistry serviceEndpointRegistry, TransactionContext3 context,
                                         TransactionMatcher transactionMatcher,
                                         EntryPointConfigurator entryPointConfigurator, BTLookup btLookup);
}
