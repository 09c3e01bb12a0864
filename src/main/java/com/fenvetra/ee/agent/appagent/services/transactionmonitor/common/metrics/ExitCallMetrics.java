package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.AggregatorCreationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricRegistrationException;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.PHPExitCallCustomMetricName;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;


/**
 * Transaction metrics which also keep the transaction's backend calls, by
 * resolved backend and, for backends not resolved yet, by exit call.
 */
public class ExitCallMetrics extends TransactionMetrics {

    private final BackendCallTable resolved = new BackendCallTable();
    private final BackendCallTable unresolved = new BackendCallTable();

    /** Record calls to the resolved backend {@code backendName}. */
    public void recordBackendCall(String backendName, boolean identifyingProperty, TransactionExitPointType exitType,
                                  String subType, long timeTaken, long numCalls, long numErrors, boolean async,
                                  PHPExitCallCustomMetricName category, long minTime, long maxTime, Object tier)
            throws AggregatorCreationException, MetricRegistrationException {
        if (backendName == null || exitType == null) {
            return;
        }
        resolved.record(BackendCallTable.key(exitType, subType, backendName, category), timeTaken, numCalls, numErrors,
                minTime, maxTime);
    }

    /** Record calls to a backend which is not resolved yet. */
    public void recordUnresolvedCall(BusinessTransaction2 transaction, ExitCallInfo exitCallInfo, TransactionExitPointType exitType,
                                     String subType, long timeTaken, long numCalls, long numErrors, boolean async,
                                     PHPExitCallCustomMetricName category, long minTime, long maxTime, boolean identifyingProperty)
            throws AggregatorCreationException, MetricRegistrationException {
        if (exitType == null) {
            return;
        }
        String name = exitCallInfo != null ? String.valueOf(exitCallInfo.getDisplayName()) : "unknown";
        unresolved.record(BackendCallTable.key(exitType, subType, name, category), timeTaken, numCalls, numErrors,
                minTime, maxTime);
    }
}
