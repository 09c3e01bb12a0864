package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ResolvedEntryPoint;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchPointDiscoveryConfig;

/**
 * Finds, names and creates the business transactions of one entry point type
 * for the requests that reach it.
 */
public interface BTLookup {

    ResolvedEntryPoint createServiceEndpoint(TransactionContext3 request, int classLoaderId, DetectionContext context);

    String discoverName(TransactionContext3 request, int classLoaderId, DetectionContext context);

    boolean shouldDiscoverStrict(TransactionContext3 request, int classLoaderId, DetectionContext context);

    boolean shouldDiscover(TransactionContext3 request, int classLoaderId, DetectionContext context);

    String nameFromNamingConfig(TransactionContext3 request, DiscoveryNamingConfig config);

    BusinessTransaction2 getOrCreateTransaction(String name, DiscoveryNamingConfig config, boolean forced);

    default String discover(TransactionContext3 request, int classLoaderId, DetectionContext context) {
        return discoverName(request, classLoaderId, context);
    }

    default ResolvedEntryPoint resolveServiceEndpoint(TransactionContext3 request, int classLoaderId,
            DetectionContext context) {
        return createServiceEndpoint(request, classLoaderId, context);
    }

    default boolean match(TransactionContext3 request, int classLoaderId, DetectionContext context) {
        return shouldDiscover(request, classLoaderId, context);
    }

    default boolean matchDeferred(TransactionContext3 request, int classLoaderId, DetectionContext context) {
        return shouldDiscoverStrict(request, classLoaderId, context);
    }

    default String resolveName(TransactionContext3 request, MatchPointDiscoveryConfig config) {
        return nameFromNamingConfig(request, config != null ? config.getNamingConfig() : null);
    }

    default BusinessTransaction2 findOrCreate(String name, DiscoveryNamingConfig config, boolean forced) {
        return getOrCreateTransaction(name, config, forced);
    }
}
