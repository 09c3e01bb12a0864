package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionEntryPoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;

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
                return transaction;
            }
        }
        return null;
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

    private BusinessTransaction2 getOrCreate(String name, TransactionEntryPointType entryPointType, long componentId) {
        String key = key(name, entryPointType);
        BusinessTransaction2 transaction = byName.get(key);
        if (transaction == null) {
            BusinessTransaction2 created = new BusinessTransaction2(componentId, entryPointType, name);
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
}
