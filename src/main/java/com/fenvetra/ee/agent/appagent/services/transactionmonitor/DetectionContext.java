package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

/**
 * What business transaction discovery for one entry point type works from:
 * the entry point type and its match point configuration.
 */
public interface DetectionContext {

    TransactionEntryPointType getEntryPoint();

    TransactionMatchPointConfig getMatchPointConfig();
}
