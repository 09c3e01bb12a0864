package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

/**
 * An entry point monitor that follows the match point configuration of its
 * entry point type and re-applies its rules when told to.
 */
public interface MatchPointConfigListener {

    void updateConfig(TransactionMatchPointConfig config);

    void execute();
}
