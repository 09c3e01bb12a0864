package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionEntryPoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.StallConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BTRequestThresholds;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SLA;
import com.fenvetra.ee.util.javaspecific.ThreadSafeList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The business transactions of this component, by name and entry point type
 * and, once the controller has registered them, by id.
 */
public class BTContextRegistry {
    private final ConcurrentHashMap<String, BusinessTransaction2> byName =
            new ConcurrentHashMap<String, BusinessTransaction2>();
    private final Set<Long> seenIds = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
    private final Map<String, Object> correlationCache = new ConcurrentHashMap<String, Object>();
    private final List<TransactionEntryPoint> listeners = new CopyOnWriteArrayList<TransactionEntryPoint>();
    private final ConcurrentHashMap<Long, BusinessTransaction2> remote = new ConcurrentHashMap<Long, BusinessTransaction2>();
    private final ConcurrentHashMap<Long, PendingThresholds> pendingThresholds = new ConcurrentHashMap<Long, PendingThresholds>();
    private final ConcurrentHashMap<Long, long[]> pendingDataGathererIds = new ConcurrentHashMap<Long, long[]>();
    private final ConcurrentHashMap<Long, long[]> pendingAsyncTransactionIds = new ConcurrentHashMap<Long, long[]>();
    private final Set<Object> whiteItems = Collections.newSetFromMap(new ConcurrentHashMap<Object, Boolean>());
    private final TransactionAnalysisSetup analysisSetup = new TransactionAnalysisSetup();

    private static String key(String name, TransactionEntryPointType entryPointType) {
        return entryPointType + "/" + name;
    }

    public BusinessTransaction2 find(String name, TransactionEntryPointType entryPointType,
            DiscoveryNamingConfig config) {
        return name != null ? byName.get(key(name, entryPointType)) : null;
    }

    public BusinessTransaction2 lookup(String name, TransactionEntryPointType entryPointType,
            DiscoveryNamingConfig config) {
        return find(name, entryPointType, config);
    }

    public BusinessTransaction2 lookupDefault(String name, TransactionEntryPointType entryPointType,
            DiscoveryNamingConfig config, BusinessTransactionType transactionType) {
        BusinessTransaction2 transaction = find(name, entryPointType, config);
        if (transaction != null) {
            return transaction;
        }
        for (BusinessTransaction2 candidate : byName.values()) {
            if (candidate.isDefaultName() && candidate.getEntryPointType() == entryPointType) {
                return candidate;
            }
        }
        return null;
    }

    public BusinessTransaction2 lookup(long id) {
        return findById(id);
    }

    public BusinessTransaction2 findById(long id) {
        for (BusinessTransaction2 transaction : byName.values()) {
            if (transaction.hasId() && transaction.getId() == id) {
                return applyPending(transaction);
            }
        }
        return null;
    }

    public BusinessTransaction2 getBusinessTransactionById(long id) {
        return findById(id);
    }

    public BusinessTransaction2 findRemote(long id, ThreadSafeList correlation) {
        BusinessTransaction2 transaction = remote.get(id);
        return transaction != null ? transaction : findById(id);
    }

    public BusinessTransaction2 createRemote(long id, ThreadSafeList correlation) {
        BusinessTransaction2 transaction = findRemote(id, correlation);
        if (transaction == null) {
            BusinessTransaction2 created = new BusinessTransaction2(id);
            transaction = remote.putIfAbsent(id, created);
            if (transaction == null) {
                transaction = created;
            }
            seenIds.add(id);
        }
        return applyPending(transaction);
    }

    public BusinessTransaction2 discoverRemote(String name, DiscoveryNamingConfig config,
            TransactionEntryPointType entryPointType, long inboundBackendId, ThreadSafeList correlation) {
        if (name == null) {
            return null;
        }
        return getOrCreate(name, entryPointType, TransactionMonitorService.getComponentId());
    }

    public void registerPendingThresholds(Long id, SLA sla, BTRequestThresholds thresholds,
            StallConfiguration stallConfig, long[] asyncTransactionConfigIds) {
        pendingThresholds.put(id, new PendingThresholds(sla, thresholds, stallConfig, asyncTransactionConfigIds));
    }

    public void registerPendingDataGathererIds(Long id, long[] dataGathererIds) {
        pendingDataGathererIds.put(id, dataGathererIds);
    }

    public void registerPendingAsyncTransactionIds(Long id, long[] asyncTransactionConfigIds) {
        pendingAsyncTransactionIds.put(id, asyncTransactionConfigIds);
    }

    private BusinessTransaction2 applyPending(BusinessTransaction2 transaction) {
        if (transaction == null || !transaction.hasId()) {
            return transaction;
        }
        Long id = Long.valueOf(transaction.getId());
        PendingThresholds thresholds = pendingThresholds.remove(id);
        if (thresholds != null) {
            transaction.getPerformanceManager().setSla(thresholds.sla);
            transaction.getPerformanceManager().setRequestThresholds(thresholds.requestThresholds);
            transaction.getPerformanceManager().setStallConfig(thresholds.stallConfig);
            if (thresholds.asyncTransactionConfigIds != null) {
                transaction.setAsyncTransactionConfigIds(thresholds.asyncTransactionConfigIds);
            }
        }
        long[] dataGathererIds = pendingDataGathererIds.remove(id);
        if (dataGathererIds != null) {
            transaction.setDataGathererIds(dataGathererIds);
        }
        long[] asyncIds = pendingAsyncTransactionIds.remove(id);
        if (asyncIds != null) {
            transaction.setAsyncTransactionConfigIds(asyncIds);
        }
        return transaction;
    }

    public void applyWhiteItems(Collection items) {
        whiteItems.clear();
        if (items != null) {
            whiteItems.addAll(items);
        }
    }

    public TransactionAnalysisSetup getTransactionAnalysisSetup() {
        return analysisSetup;
    }

    public BusinessTransaction2 getBusinessTransaction(long id) {
        return findById(id);
    }

    public BusinessTransaction2 findBusinessTransaction(String name, TransactionEntryPointType entryPointType,
            DiscoveryNamingConfig config) {
        return find(name, entryPointType, config);
    }

    public BusinessTransaction2 findRegisteredBusinessTransaction(String name,
            TransactionEntryPointType entryPointType, DiscoveryNamingConfig config,
            BusinessTransactionType transactionType) {
        BusinessTransaction2 transaction = find(name, entryPointType, config);
        return transaction != null && transaction.isRegistered() ? transaction : null;
    }

    public Collection<BusinessTransaction2> getAll() {
        return new ArrayList<BusinessTransaction2>(byName.values());
    }

    public int getRegisteredCount() {
        int count = 0;
        for (BusinessTransaction2 transaction : byName.values()) {
            if (transaction.isRegistered()) {
                count++;
            }
        }
        return count;
    }

    public int getPendingCount() {
        return byName.size() - getRegisteredCount();
    }

    public BusinessTransaction2 register(String name, TransactionEntryPointType entryPointType,
            BusinessTransactionType transactionType, String applicationId, long componentId) {
        return getOrCreate(name, entryPointType, componentId);
    }

    public BusinessTransaction2 register(String name, DiscoveryNamingConfig config,
            TransactionEntryPointType entryPointType, BusinessTransactionType transactionType,
            Object registrationInfo, long componentId) {
        return getOrCreate(name, entryPointType, componentId);
    }

    public BusinessTransaction2 create(String name, DiscoveryNamingConfig config,
            TransactionEntryPointType entryPointType, BusinessTransactionType transactionType, BTProvider provider,
            long componentId) {
        return getOrCreate(name, entryPointType, componentId);
    }

    public BusinessTransaction2 createForced(String name, DiscoveryNamingConfig config,
            TransactionEntryPointType entryPointType, BusinessTransactionType transactionType, BTProvider provider,
            long componentId) {
        BusinessTransaction2 transaction = getOrCreate(name, entryPointType, componentId);
        transaction.setPinned(true);
        return transaction;
    }

    public BusinessTransaction2 createDynamic(String name, TransactionEntryPointType entryPointType,
            BusinessTransactionType transactionType, BTProvider provider, long componentId) {
        return getOrCreate(name, entryPointType, componentId);
    }

    public BusinessTransaction2 createBusinessTransaction(String name, DiscoveryNamingConfig config,
            TransactionEntryPointType entryPointType, BusinessTransactionType transactionType, String applicationId,
            long componentId) {
        return getOrCreate(name, entryPointType, componentId);
    }

    public BusinessTransaction2 createTransientBusinessTransaction(String name, DiscoveryNamingConfig config,
            TransactionEntryPointType entryPointType, BusinessTransactionType transactionType, String applicationId,
            long componentId) {
        BusinessTransaction2 transaction = find(name, entryPointType, config);
        return transaction != null ? transaction : new BusinessTransaction2(componentId, entryPointType, name);
    }

    protected BusinessTransaction2 newTransaction(long componentId, TransactionEntryPointType entryPointType,
            String name) {
        return new BusinessTransaction2(componentId, entryPointType, name);
    }

    protected BusinessTransaction2 getOrCreate(String name, TransactionEntryPointType entryPointType, long componentId) {
        String key = key(name, entryPointType);
        BusinessTransaction2 transaction = byName.get(key);
        if (transaction == null) {
            BusinessTransaction2 created = newTransaction(componentId, entryPointType, name);
            transaction = byName.putIfAbsent(key, created);
            if (transaction == null) {
                transaction = created;
            }
        }
        return transaction;
    }

    public void removeBusinessTransaction(String name, TransactionEntryPointType entryPointType) {
        BusinessTransaction2 removed = byName.remove(key(name, entryPointType));
        if (removed != null && removed.hasId()) {
            seenIds.remove(removed.getId());
        }
    }

    public void addListener(TransactionEntryPoint listener) {
        listeners.add(listener);
    }

    public void removeListener(TransactionEntryPoint listener) {
        listeners.remove(listener);
    }

    public ExitCallRegistry getExitCallRegistry() {
        return TransactionMonitorService.getTransactionMonitor().getExitCallRegistry();
    }

    public Set<Long> getSeenIds() {
        return seenIds;
    }

    public Map<String, Object> getCorrelationCache() {
        return correlationCache;
    }

    private static final class PendingThresholds {
        final SLA sla;
        final BTRequestThresholds requestThresholds;
        final StallConfiguration stallConfig;
        final long[] asyncTransactionConfigIds;

        PendingThresholds(SLA sla, BTRequestThresholds requestThresholds, StallConfiguration stallConfig,
                long[] asyncTransactionConfigIds) {
            this.sla = sla;
            this.requestThresholds = requestThresholds;
            this.stallConfig = stallConfig;
            this.asyncTransactionConfigIds = asyncTransactionConfigIds;
        }
    }

    /**
     * The transaction analysis settings that the controller sends.
     */
    public static final class TransactionAnalysisSetup {
        private volatile Map<String, String> config = Collections.emptyMap();

        public void applyConfig(Map<String, String> config) {
            this.config = config != null ? new java.util.HashMap<String, String>(config)
                    : Collections.<String, String>emptyMap();
        }

        public String get(String name) {
            return config.get(name);
        }

        public Map<String, String> getConfig() {
            return config;
        }
    }
}
