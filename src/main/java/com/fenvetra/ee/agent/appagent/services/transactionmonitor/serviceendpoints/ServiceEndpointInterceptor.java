package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BTLookup;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMatcher;

/**
 * Resolves the service endpoint of an entry: first from the discovery settings of the endpoint match configs,
 * then from the custom match points of the endpoint definitions.
 */
public class ServiceEndpointInterceptor implements EntryPointResolver {

    private final EntryPointResolver[] resolvers = new EntryPointResolver[] {
            new ConfigEntryPointResolver(),
            new CustomMatchPointResolver()
    };

    public ResolvedEntryPoint resolveEntryPoint(ServiceEndpointRegistry serviceEndpointRegistry,
            TransactionContext3 context, TransactionMatcher transactionMatcher,
            EntryPointConfigurator entryPointConfigurator, BTLookup btLookup) {
        if (serviceEndpointRegistry == null) {
            return null;
        }
        for (EntryPointResolver resolver : resolvers) {
            ResolvedEntryPoint resolved = resolver.resolveEntryPoint(serviceEndpointRegistry, context,
                    transactionMatcher, entryPointConfigurator, btLookup);
            if (resolved != null) {
                return resolved;
            }
        }
        return null;
    }
}
