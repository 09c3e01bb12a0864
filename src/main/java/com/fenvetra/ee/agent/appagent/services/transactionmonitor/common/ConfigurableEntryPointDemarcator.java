package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

/**
 * An entry point demarcator whose match point configuration can be read.
 */
public interface ConfigurableEntryPointDemarcator {

    TransactionMatchPointConfig getMatchPointConfig();
}
