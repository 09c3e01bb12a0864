package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ADataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.HTTPRequestDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJODataGathererConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BusinessTransactionConfig {
    private final long configId;
    private final List<HTTPRequestDataGathererConfig> entryPointConfig = new ArrayList<HTTPRequestDataGathererConfig>();
    private final List<POJODataGathererConfig> methodConfig = new ArrayList<POJODataGathererConfig>();

    public BusinessTransactionConfig(long configId, Collection<ADataGathererConfig> gatherers) {
        this.configId = configId;
        for (ADataGathererConfig gatherer : gatherers) {
            if (gatherer instanceof HTTPRequestDataGathererConfig) {
                this.entryPointConfig.add((HTTPRequestDataGathererConfig) gatherer);
            } else if (gatherer instanceof POJODataGathererConfig) {
                this.methodConfig.add((POJODataGathererConfig) gatherer);
            }
        }
    }

    public List<HTTPRequestDataGathererConfig> getEntryPointConfig() {
        return this.entryPointConfig;
    }
}
