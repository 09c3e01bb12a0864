package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.StallConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BTRequestThresholds;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SLA;

import java.util.Collections;
import java.util.List;

/**
 * The settings a business transaction receives from the controller once it is registered: its id,
 * SLA, request thresholds, stall configuration and component entries.
 */
public class TransactionRuntimeConfig {
    private final BusinessTransaction2 transaction;
    private volatile long transactionId;
    private volatile SLA sla;
    private volatile BTRequestThresholds requestThresholds;
    private volatile StallConfiguration stallConfig;
    private volatile List<ComponentEntry> componentEntries = Collections.emptyList();
    private volatile boolean registered = true;

    public TransactionRuntimeConfig(BusinessTransaction2 transaction) {
        this.transaction = transaction;
    }

    public void setTransactionId(long transactionId) {
        this.transactionId = transactionId;
        this.registered = true;
    }

    public SLA getSla() {
        return sla;
    }

    public void setSla(SLA sla) {
        this.sla = sla;
    }

    public void setRequestThresholds(BTRequestThresholds requestThresholds) {
        this.requestThresholds = requestThresholds;
    }

    public void setStallConfig(StallConfiguration stallConfig) {
        this.stallConfig = stallConfig;
    }

    public List<ComponentEntry> getComponentEntries() {
        return componentEntries;
    }

    public void setComponentEntries(List<ComponentEntry> componentEntries) {
        this.componentEntries = componentEntries != null ? componentEntries : Collections.<ComponentEntry>emptyList();
    }

    public void applyDefaults() {
        if (transactionId == 0L && transaction.hasId()) {
            transactionId = transaction.getId();
        }
        if (stallConfig == null) {
            stallConfig = requestThresholds != null && requestThresholds.getStallConfig() != null
                    ? requestThresholds.getStallConfig() : transaction.getMetricsSettings() != null
                    ? transaction.getMetricsSettings().getStallConfiguration() : null;
        }
    }

    public void unregister() {
        registered = false;
        transaction.setActive(false);
    }

    public boolean isRegistered() {
        return registered;
    }
}
