package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.util.logging.AgentLogger;

/**
 * Starts the business transaction that an entry point matched or discovered
 * for the request on the current thread.
 */
public final class TransactionRegistrar {

    private TransactionRegistrar() {
    }

    public static boolean register(String name, AgentLogger logger, TransactionEntryPointType entryPointType,
            boolean httpRequest, TransactionContext3 matchContext) {
        return start(name, logger, entryPointType, false);
    }

    public static boolean registerDiscovered(String name, AgentLogger logger, TransactionEntryPointType entryPointType,
            boolean httpRequest, TransactionContext3 requestInfo) {
        return start(name, logger, entryPointType, false);
    }

    private static boolean start(String name, AgentLogger logger, TransactionEntryPointType entryPointType,
            boolean forced) {
        EntryPointConfigurator configurator = TransactionMonitorService.getEntryPointDemarcator(entryPointType);
        if (name == null || configurator == null || configurator.getBTLookup() == null) {
            return false;
        }
        BusinessTransaction2 transaction = configurator.getBTLookup().findOrCreate(name, null, forced);
        if (transaction == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("No business transaction for " + name + " (" + entryPointType + ")");
            }
            return false;
        }
        AgentContext monitor = TransactionMonitorService.getTransactionMonitor();
        monitor.startTransaction(transaction);
        if (logger.isDebugEnabled()) {
            logger.debug("Started " + transaction + " for " + entryPointType);
        }
        return monitor.getCurrentTransaction() != null;
    }
}
