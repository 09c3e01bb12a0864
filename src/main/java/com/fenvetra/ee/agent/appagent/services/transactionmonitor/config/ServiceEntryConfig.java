package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ADataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.HTTPRequestDataGathererConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ServiceEntryConfig {
    private final TransactionEntryPointType entryPointType;
    private final List<HTTPRequestDataGathererConfig> snapshotConfig = new ArrayList<HTTPRequestDataGathererConfig>();

    public ServiceEntryConfig(TransactionEntryPointType entryPointType, Collection<ADataGathererConfig> gatherers) {
        this.entryPointType = entryPointType;
        for (ADataGathererConfig gatherer : gatherers) {
            if (gatherer instanceof HTTPRequestDataGathererConfig && gatherer.isEnabledForApm()) {
                this.snapshotConfig.add((HTTPRequestDataGathererConfig) gatherer);
            }
        }
    }

    public List<HTTPRequestDataGathererConfig> getSnapshotConfig() {
        return this.snapshotConfig;
    }
}
