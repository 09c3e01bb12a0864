package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.PHPExitCallCustomMetricName;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Map;

/**
 * Component-wide backend call values by metric category (e.g. the method
 * data of PHP exit calls), kept for the metric registry they are reported to.
 */
public class ExitCallDataHolder {

    private final Object registry;
    private final BackendCallTable table = new BackendCallTable();

    /** @param registry the metric registry the values belong to (may be null) */
    public ExitCallDataHolder(Object registry) {
        this.registry = registry;
    }

    public void record(String backendName, boolean identifyingProperty, TransactionExitPointType exitType, String subType,
                       long timeTaken, long numCalls, long numErrors, boolean async, PHPExitCallCustomMetricName category,
                       long minTime, long maxTime) {
        if (backendName == null || exitType == null) {
            return;
        }
        table.record(BackendCallTable.key(exitType, subType, backendName, category), timeTaken, numCalls, numErrors,
                minTime, maxTime);
    }
}
