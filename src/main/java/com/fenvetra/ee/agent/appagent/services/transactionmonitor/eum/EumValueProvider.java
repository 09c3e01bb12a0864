package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;

public class EumValueProvider {

    public String getValue() {
        StringBuilder builder = new StringBuilder();
        appendTo(builder);
        return builder.toString();
    }

    public void appendTo(StringBuilder builder) {
        TransactionMonitor monitor = TransactionMonitorService.getTransactionMonitor();
        TransactionContext2 context = monitor == null ? null : monitor.getTransactionContext();
        if (context == null) {
            return;
        }
        if (builder.length() > 0) {
            builder.append(';');
        }
        builder.append("btName=").append(context.getTransactionName());
        if (context.getCorrelationId() != null) {
            builder.append(";guid=").append(context.getCorrelationId());
        }
        builder.append(";start=").append(context.getStartTime());
    }
}
