package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ResolvedEntryPoint;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.matchrule.EntryPointDetector;

/**
 * Entry point configuration for the transactions of an agent that reports
 * through the proxy: the requests are seen and named by that agent, so
 * nothing is instrumented here and business transactions are only looked up
 * or created by the names the agent sends. Each kind names its type and
 * gives the detector that reads its match rules.
 */
public abstract class BaseTransactionMonitor extends EntryPointConfigurator implements BTLookup {
    private final BusinessTransactionType transactionType;
    private final TransactionEntryPointType entryPointType;

    protected BaseTransactionMonitor(BusinessTransactionType transactionType, TransactionEntryPointType entryPointType) {
        this.transactionType = transactionType;
        this.entryPointType = entryPointType;
    }

    protected String getTypeName() {
        return null;
    }

    protected String getEntryPointName() {
        return getTypeName();
    }

    protected String getDisplayName() {
        return getEntryPointName();
    }

    protected String getName() {
        return getDisplayName();
    }

    protected EntryPointDetector createMatcher() {
        return null;
    }

    protected EntryPointDetector newDetector() {
        return createMatcher();
    }

    protected EntryPointDetector createEntryPointDetector() {
        return newDetector();
    }

    protected EntryPointDetector getEntryPointDetector() {
        return createEntryPointDetector();
    }

    protected EntryPointDetector getConfiguration() {
        return getEntryPointDetector();
    }

    public BusinessTransactionType getTransactionType() {
        return transactionType;
    }

    @Override
    public TransactionEntryPointType getEntryPoint() {
        return entryPointType;
    }

    @Override
    public BTLookup getLookup() {
        return this;
    }

    @Override
    public void instrument(InstrumentationContext instrumentationContext, SnapshotContext snapshotContext) {
    }

    public ResolvedEntryPoint createServiceEndpoint(TransactionContext3 request, int classLoaderId,
            DetectionContext context) {
        return null;
    }

    public String discoverName(TransactionContext3 request, int classLoaderId, DetectionContext context) {
        return null;
    }

    public boolean shouldDiscoverStrict(TransactionContext3 request, int classLoaderId, DetectionContext context) {
        return false;
    }

    public boolean shouldDiscover(TransactionContext3 request, int classLoaderId, DetectionContext context) {
        return false;
    }

    public String nameFromNamingConfig(TransactionContext3 request, DiscoveryNamingConfig config) {
        return null;
    }

    public BusinessTransaction2 getOrCreateTransaction(String name, DiscoveryNamingConfig config, boolean forced) {
        AgentContext monitor = TransactionMonitorService.getTransactionMonitor();
        BTContextRegistry registry = monitor.getBTRegistry();
        BusinessTransaction2 transaction = registry.find(name, entryPointType, config);
        if (transaction != null) {
            return transaction;
        }
        if (forced) {
            return registry.createForced(name, config, entryPointType, transactionType, monitor.getBTProvider(),
                    TransactionMonitorService.getComponentId());
        }
        if (monitor.isBTLimitReached()) {
            return null;
        }
        return registry.create(name, config, entryPointType, transactionType, monitor.getBTProvider(),
                TransactionMonitorService.getComponentId());
    }
}
