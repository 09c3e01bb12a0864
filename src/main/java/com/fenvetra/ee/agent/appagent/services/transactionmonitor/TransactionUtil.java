package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;

/**
 * Questions about a business transaction that its definition answers.
 */
public final class TransactionUtil {

    private TransactionUtil() {
    }

    public static boolean isBackground(BusinessTransaction2 transaction) {
        CustomMatchPointDefinition definition = transaction.getMatchPointDefinition();
        return definition != null && definition.isBackground();
    }

    public static boolean isTracked(BusinessTransaction2 transaction) {
        return TransactionMonitorService.getTransactionMonitor().isTracked(transaction.getName());
    }
}
