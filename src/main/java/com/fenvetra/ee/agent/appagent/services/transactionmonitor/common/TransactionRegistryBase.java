package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ComponentEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ExitCallMetricCache;
import com.fenvetra.ee.agent.util.ComponentId;
import com.fenvetra.ee.controller.api.dto.StallConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BTRequestThresholds;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SLA;
import com.fenvetra.ee.rest.controller.request.BTConfiguration;
import com.fenvetra.ee.util.javaspecific.CacheMap;

import java.util.Collection;
import java.util.List;

/**
 * What a registry of business transactions offers: lookup and creation of
 * transactions by name, identity and component id, their configuration and
 * the discovery cycle that reports new ones.
 */
public abstract class TransactionRegistryBase {

    public abstract void setPollIntervalSeconds(int intervalSeconds);

    public abstract void setReportIntervalSeconds(int intervalSeconds);

    public abstract void clearCaches();

    public abstract void onStartup();

    public abstract CacheMap<TransactionEntryPoint, ComponentId> getTransactionIdMap();

    public abstract Collection<BusinessTransaction2> getAllTransactions();

    public abstract CacheMap<TransactionIdentity, BusinessTransaction2> getTransactionsByIdentity();

    public abstract CacheMap<Long, BusinessTransaction2> getTransactionsById();

    public abstract Collection<BusinessTransaction2> getTransactionsByComponentId();

    public abstract BusinessTransaction2 findOrCreateTransaction(String hashName, TransactionEntryPointType matchrule, DiscoveryNamingConfig namingConfig);

    public abstract Long findTransactionId(String hashName, TransactionEntryPointType matchrule);

    public abstract BusinessTransaction2 discoverTransaction(String hashName, TransactionEntryPointType matchrule, DiscoveryNamingConfig namingConfig, TransactionEntryPoint entryPoint);

    public abstract BusinessTransaction2 findByIdentity(long componentId, List<ComponentEntry> componentEntries);

    public abstract void removeTransaction(String hashName, TransactionEntryPointType matchrule);

    public abstract BusinessTransaction2 getTransaction(String hashName, DiscoveryNamingConfig namingConfig, TransactionEntryPointType matchrule, BusinessTransactionType type, ExitCallMetricCache exitCallMetricCache, long componentId);

    public abstract BusinessTransaction2 getForcedTransaction(String hashName, DiscoveryNamingConfig namingConfig, TransactionEntryPointType matchrule, BusinessTransactionType type, ExitCallMetricCache exitCallMetricCache, long componentId);

    public abstract void promoteDiscovered(TransactionEntryPoint entryPoint);

    public abstract void demoteDiscovered(TransactionEntryPoint entryPoint);

    public abstract BusinessTransaction2 getCustomTransaction(String hashName, TransactionEntryPointType matchrule, BusinessTransactionType type, ExitCallMetricCache exitCallMetricCache, long applicationId);

    public abstract BusinessTransaction2 getOrCreateByIdentity(String hashName, TransactionEntryPointType matchrule, long applicationId, List<ComponentEntry> entries);

    public abstract BusinessTransaction2 getOrCreateByIdentityConfig(String hashName, DiscoveryNamingConfig namingConfig, TransactionEntryPointType matchrule, long applicationId, List<ComponentEntry> entries);

    public abstract BusinessTransaction2 getByComponentId(long componentId);

    public abstract BusinessTransaction2 getOrCreateByComponentId(long componentId, List<ComponentEntry> entries);

    public abstract BusinessTransaction2 getOrCreateByComponentIdFromCache(long componentId);

    public abstract void markReported(long componentId);

    public abstract ExitCallRegistry getExitCallRegistry();

    public abstract ExitCallRegistry2 getExitCallReporter();

    public abstract void updateConfiguration(Long componentId, SLA sla, BTRequestThresholds requestThresholds, StallConfiguration stallConfiguration, long[] asyncTransactionConfigIds);

    public abstract void setDataGathererIds(Long componentId, long[] ids);

    public abstract void setAsyncTransactionConfigIds(Long componentId, long[] ids);

    public abstract void runDiscoveryCycle();

    public abstract Collection<TransactionEntryPoint> getDisabledKeys();

    public abstract void updateTransactionIds(Collection<BusinessTransaction> registeredTransactions);

    public abstract int getPendingCount();

    public abstract int getIdCount();

    public abstract BusinessTransaction2 getById(Long id);

    public abstract void applyConfiguration(long id, BTConfiguration config);

    public abstract Collection<Long> getTransactionIds();

    public abstract void setDiscoveryEnabled(boolean enable);
}
