package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs;

import com.appdynamics.ee.agent.proxy.kernel.ProxyAgentBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.CachedErrorRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ErrorEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.LoggedErrorWrapper;

/**
 * Reports the errors that an agent logged as errors of the tier.
 */
class ErrorMessageHandler {

    void handle(PHPAgentProtobufs.Error error) {
        ProxyAgentBase agent = ProxyAgentBase.getInstance();
        String errorName = agent.formatMessage(null, null, null, new Object[] {error}, 0);
        if (errorName == null) {
            errorName = ProxyAgentBase.formatErrorMessage(error, agent.getAgentDisplayName());
        }
        if (errorName == null) {
            AgentProxyService.logger.debug("Ignoring an error without a level: " + error.getMessage());
            return;
        }

        int count = error.hasCount() ? error.getCount() : 1;
        String[] location = error.hasFileName()
                ? new String[] {error.getFileName() + ":" + error.getLineNumber()}
                : new String[0];
        ErrorEntry entry = new ErrorEntry(errorName, error.getMessage(), location, count);

        AgentContext context = TransactionMonitorService.getTransactionMonitor();
        CachedErrorRecord record = new CachedErrorRecord(new LoggedErrorWrapper(entry, errorName, count));
        if (context.getActiveSession() == null) {
            record.setDetached(true);
        }
        TransactionMonitorService.getTransactionMonitor().getErrorProcessor().report(record);
    }
}
