package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

/**
 * Restricts discovery to the match point configuration of one entry point
 * type.
 */
public class MatchPointFilter implements DetectionContext {
    private final TransactionMatchPointConfig config;

    public MatchPointFilter(TransactionMatchPointConfig config) {
        this.config = config;
    }

    public TransactionEntryPointType getEntryPoint() {
        return config.getEntryPointType();
    }

    public TransactionMatchPointConfig getMatchPointConfig() {
        return config;
    }
}
