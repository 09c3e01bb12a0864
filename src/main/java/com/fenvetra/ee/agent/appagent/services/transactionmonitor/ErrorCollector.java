package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorCaptureService;

/**
 * Takes the errors seen by interceptors: an error belongs to the transaction
 * running on the thread; one seen outside any transaction goes to the error
 * capture service.
 */
public class ErrorCollector {
    public void collect(ErrorInfo errorInfo) {
        if (errorInfo == null) {
            return;
        }
        TransactionMonitor monitor = TransactionMonitorService.getTransactionMonitor();
        TransactionContext2 transaction = monitor.getCurrentTransaction();
        if (transaction != null) {
            transaction.addError(errorInfo);
            return;
        }
        ErrorCaptureService errorCapture = monitor.getErrorCaptureService();
        if (errorCapture != null) {
            errorCapture.recordError(errorInfo);
        }
    }

    public void record(ErrorInfo errorInfo) {
        collect(errorInfo);
    }

    public void addError(ErrorInfo errorInfo) {
        collect(errorInfo);
    }
}
