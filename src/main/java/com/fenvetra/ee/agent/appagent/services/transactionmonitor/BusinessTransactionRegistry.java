package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The business transactions that interceptors find and register by name, with the entry points
 * registered for each call type, the transactions whose exit calls are not tracked and the
 * snapshot mode.
 */
public class BusinessTransactionRegistry extends BTContextRegistry {
    private final Map<String, String> entryPoints = new ConcurrentHashMap<String, String>();
    private final ExitCallPolicy exitCallPolicy = new ExitCallPolicy();
    private volatile int snapshotMode;

    public BusinessTransaction2 register(String name, DiscoveryNamingConfig config,
            TransactionEntryPointType entryPointType, BusinessTransactionType transactionType, BTProvider provider,
            BtDiscoveryConfigSource source) {
        return create(name, config, entryPointType, transactionType, provider,
                TransactionMonitorService.getComponentId());
    }

    public BusinessTransaction2 findTransaction(String name, TransactionEntryPointType entryPointType,
            DiscoveryNamingConfig config) {
        return super.find(name, entryPointType, config);
    }

    public BusinessTransaction2 registerTransaction(String name, TransactionEntryPointType entryPointType,
            BusinessTransactionType transactionType, Object registrationContext, Object registrationSource) {
        return createBusinessTransaction(name, null, entryPointType, transactionType, null,
                TransactionMonitorService.getComponentId());
    }

    public void registerEntryPoint(String name, CallType callType, String entryPointName) {
        if (name != null && callType != null) {
            entryPoints.put(callType.name() + "/" + name, entryPointName != null ? entryPointName : name);
        }
    }

    public ExitCallPolicy getExitCallPolicy() {
        return exitCallPolicy;
    }

    public int getSnapshotMode() {
        return snapshotMode;
    }

    /**
     * The business transactions whose exit calls are not tracked.
     */
    public static final class ExitCallPolicy {
        private final Set<Long> disabled = java.util.Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());

        public boolean isDisabled(long transactionId) {
            return disabled.contains(transactionId);
        }
    }
}
