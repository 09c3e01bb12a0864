package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCalls;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.HeaderBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionEntryPoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ExitCallMetricCache;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.StallConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BTRequestThresholds;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchCriteria;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SLA;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.util.javaspecific.ThreadSafeList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The business transactions of this component as the entry points see them. Discovery,
 * registration with the controller and the ids it hands out are the work of the
 * TransactionRegistry that the monitor builds; this class forwards to it.
 */
public class BTContextRegistry {
    private final Set<Long> seenIds = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
    private final Map<String, Object> correlationCache = new ConcurrentHashMap<String, Object>();
    private final TransactionAnalysisSetup analysisSetup = new TransactionAnalysisSetup();
    private volatile TransactionRegistry registry;

    public void setTransactionRegistry(TransactionRegistry registry) {
        this.registry = registry;
    }

    public TransactionRegistry getTransactionRegistry() {
        return registry;
    }

    private static ExitCallMetricCache metricCache() {
        return TransactionMonitorService.getTransactionMonitor().getMetricCache();
    }

    static HeaderBuilder headerOf(ThreadSafeList correlation) {
        HeaderBuilder header = new HeaderBuilder();
        if (correlation != null) {
            for (Object field : correlation) {
                NameValuePair pair = (NameValuePair) field;
                header.put(pair.getName(), pair.getValue());
            }
        }
        return header;
    }

    private static List<ComponentEntry> entriesOf(ThreadSafeList correlation) {
        return ExitCalls.parseExitPoints(headerOf(correlation));
    }

    public BusinessTransaction2 find(String name, TransactionEntryPointType entryPointType,
            DiscoveryNamingConfig config) {
        TransactionRegistry current = registry;
        return name != null && current != null ? current.findOrCreateTransaction(name, entryPointType, config) : null;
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
        for (BusinessTransaction2 candidate : getAll()) {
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
        TransactionRegistry current = registry;
        return current != null ? current.getById(id) : null;
    }

    public BusinessTransaction2 getBusinessTransactionById(long id) {
        return findById(id);
    }

    public BusinessTransaction2 findRemote(long id, ThreadSafeList correlation) {
        TransactionRegistry current = registry;
        if (current == null) {
            return null;
        }
        BusinessTransaction2 transaction = current.findByIdentity(id, entriesOf(correlation));
        return transaction != null ? transaction : current.getById(id);
    }

    public BusinessTransaction2 createRemote(long id, ThreadSafeList correlation) {
        TransactionRegistry current = registry;
        return current != null ? current.getOrCreateByComponentId(id, entriesOf(correlation)) : null;
    }

    public BusinessTransaction2 discoverRemote(String name, DiscoveryNamingConfig config,
            TransactionEntryPointType entryPointType, long inboundBackendId, ThreadSafeList correlation) {
        TransactionRegistry current = registry;
        if (name == null || current == null) {
            return null;
        }
        long componentId = TransactionMonitorService.getComponentId();
        List<ComponentEntry> entries = entriesOf(correlation);
        return config != null ? current.getOrCreateByIdentityConfig(name, config, entryPointType, componentId, entries)
                : current.getOrCreateByIdentity(name, entryPointType, componentId, entries);
    }

    public void registerPendingThresholds(Long id, SLA sla, BTRequestThresholds thresholds,
            StallConfiguration stallConfig, long[] asyncTransactionConfigIds) {
        TransactionRegistry current = registry;
        if (current != null) {
            current.updateConfiguration(id, sla, thresholds, stallConfig, asyncTransactionConfigIds);
        }
    }

    public void registerPendingDataGathererIds(Long id, long[] dataGathererIds) {
        TransactionRegistry current = registry;
        if (current != null) {
            current.setDataGathererIds(id, dataGathererIds);
        }
    }

    public void registerPendingAsyncTransactionIds(Long id, long[] asyncTransactionConfigIds) {
        TransactionRegistry current = registry;
        if (current != null) {
            current.setAsyncTransactionConfigIds(id, asyncTransactionConfigIds);
        }
    }

    public void applyWhiteItems(Collection items) {
        TransactionRegistry current = registry;
        if (current != null && items != null) {
            current.updateTransactionIds(items);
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
        return find(name, entryPointType, config);
    }

    public Collection<BusinessTransaction2> getAll() {
        TransactionRegistry current = registry;
        return current != null ? new ArrayList<BusinessTransaction2>(current.getAllTransactions())
                : Collections.<BusinessTransaction2>emptyList();
    }

    public int getRegisteredCount() {
        TransactionRegistry current = registry;
        return current != null ? current.getIdCount() : 0;
    }

    public int getPendingCount() {
        TransactionRegistry current = registry;
        return current != null ? current.getPendingCount() : 0;
    }

    public BusinessTransaction2 register(String name, TransactionEntryPointType entryPointType,
            BusinessTransactionType transactionType, String applicationId, long componentId) {
        TransactionRegistry current = registry;
        return current != null ? current.getCustomTransaction(name, entryPointType, transactionType, metricCache(),
                componentId) : null;
    }

    public BusinessTransaction2 register(String name, DiscoveryNamingConfig config,
            TransactionEntryPointType entryPointType, BusinessTransactionType transactionType,
            Object registrationInfo, long componentId) {
        return createBusinessTransaction(name, config, entryPointType, transactionType, null, componentId);
    }

    public BusinessTransaction2 create(String name, DiscoveryNamingConfig config,
            TransactionEntryPointType entryPointType, BusinessTransactionType transactionType, BTProvider provider,
            long componentId) {
        return createBusinessTransaction(name, config, entryPointType, transactionType, null, componentId);
    }

    public BusinessTransaction2 createForced(String name, DiscoveryNamingConfig config,
            TransactionEntryPointType entryPointType, BusinessTransactionType transactionType, BTProvider provider,
            long componentId) {
        TransactionRegistry current = registry;
        return current != null ? current.getForcedTransaction(name, config, entryPointType, transactionType,
                metricCache(), componentId) : null;
    }

    public BusinessTransaction2 createDynamic(String name, TransactionEntryPointType entryPointType,
            BusinessTransactionType transactionType, BTProvider provider, long componentId) {
        return register(name, entryPointType, transactionType, null, componentId);
    }

    public BusinessTransaction2 createBusinessTransaction(String name, DiscoveryNamingConfig config,
            TransactionEntryPointType entryPointType, BusinessTransactionType transactionType, String applicationId,
            long componentId) {
        TransactionRegistry current = registry;
        return current != null ? current.getTransaction(name, config, entryPointType, transactionType, metricCache(),
                componentId) : null;
    }

    public BusinessTransaction2 createTransientBusinessTransaction(String name, DiscoveryNamingConfig config,
            TransactionEntryPointType entryPointType, BusinessTransactionType transactionType, String applicationId,
            long componentId) {
        BusinessTransaction2 transaction = find(name, entryPointType, config);
        if (transaction != null) {
            return transaction;
        }
        MatchCriteria match = new MatchCriteria();
        match.setNamingConfig(config);
        return new BusinessTransaction2(componentId, entryPointType, name, match);
    }

    public void removeBusinessTransaction(String name, TransactionEntryPointType entryPointType) {
        TransactionRegistry current = registry;
        if (current != null) {
            current.removeTransaction(name, entryPointType);
        }
    }

    public void addListener(TransactionEntryPoint listener) {
        TransactionRegistry current = registry;
        if (current != null) {
            current.promoteDiscovered(listener);
        }
    }

    public void removeListener(TransactionEntryPoint listener) {
        TransactionRegistry current = registry;
        if (current != null) {
            current.demoteDiscovered(listener);
        }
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

    /**
     * The transaction analysis settings that the controller sends.
     */
    public static final class TransactionAnalysisSetup {
        private volatile Map<String, String> config = Collections.emptyMap();

        public void applyConfig(Map<String, String> config) {
            this.config = config != null ? new java.util.HashMap<String, String>(config)
                    : Collections.<String, String>emptyMap();
        }
    }
}
