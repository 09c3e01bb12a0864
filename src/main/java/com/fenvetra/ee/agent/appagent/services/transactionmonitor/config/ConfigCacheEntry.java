package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ADataGathererConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigCacheEntry {
    private volatile Map<Long, ADataGathererConfig> dataGathererConfigs = Collections.emptyMap();

    public void updateDataGathererConfigs(Collection<ADataGathererConfig> configs) {
        Map<Long, ADataGathererConfig> byId = new HashMap<Long, ADataGathererConfig>();
        if (configs != null) {
            for (ADataGathererConfig config : configs) {
                byId.put(config.getId(), config);
            }
        }
        this.dataGathererConfigs = byId;
    }

    public Collection<ADataGathererConfig> getSummaryConfig() {
        return this.dataGathererConfigs.values();
    }

    public BusinessTransactionConfig getBusinessTransactionConfig(long configId) {
        List<ADataGathererConfig> gatherers = new ArrayList<ADataGathererConfig>();
        BusinessTransaction2 transaction = TransactionMonitorService.getTransactionMonitor().getBTContextRegistry()
                .getBusinessTransaction(configId);
        long[] ids = transaction != null ? transaction.getDataGathererConfigIds() : null;
        if (ids != null) {
            for (long id : ids) {
                ADataGathererConfig config = this.dataGathererConfigs.get(id);
                if (config != null) {
                    gatherers.add(config);
                }
            }
        } else {
            for (ADataGathererConfig config : this.dataGathererConfigs.values()) {
                if (config.isAttachToNewDiscoveredBTs()) {
                    gatherers.add(config);
                }
            }
        }
        return new BusinessTransactionConfig(configId, gatherers);
    }

    public ServiceEntryConfig getServiceEntryConfig(TransactionEntryPointType entryPointType) {
        return new ServiceEntryConfig(entryPointType, this.dataGathererConfigs.values());
    }
}
