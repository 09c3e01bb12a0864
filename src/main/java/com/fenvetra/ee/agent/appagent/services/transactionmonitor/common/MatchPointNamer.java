package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.BooleanFlag;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;

/**
 * Names the business transaction of a request that matched a rule.
 */
public interface MatchPointNamer {
    String nameTransaction(TransactionContext3 context, IMatchPointRule rule, String applicationName,
                           BooleanFlag isOverflow);
}
