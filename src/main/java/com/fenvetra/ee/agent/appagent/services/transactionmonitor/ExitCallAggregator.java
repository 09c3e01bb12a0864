package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ExitPointMetricSet;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.AggregatorCreationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricRegistrationException;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;
import java.util.Map;

/**
 * Records exit calls into the metrics of one business transaction, or, when it has none, into the
 * application-wide metrics: the metric set of each backend is registered the way the turbo exit
 * interceptor does it, and the call is kept in the transaction until it flushes its metrics.
 */
public class ExitCallAggregator {
    private static final Logger logger = Logger.getLogger(ExitCallAggregator.class);
    private final BusinessTransaction2 owner;

    public ExitCallAggregator() {
        this(null);
    }

    public ExitCallAggregator(BusinessTransaction2 owner) {
        this.owner = owner;
    }

    static void record(BusinessTransaction2 owner, TransactionContext2 transaction, String target,
            TransactionExitPointType exitPointType, String exitPointName, Map<String, String> backendProperties,
            boolean async, long timeTaken, boolean error) {
        if (target == null) {
            return;
        }
        TransactionMetricRegistry registry = owner != null ? owner.getMetricRegistry()
                : TransactionMonitorService.getTransactionMonitor().getMetricRegistry();
        List<String> methodsInStack = transaction != null ? transaction.getMethodsInStack() : null;
        try {
            ExitPointMetricSet metricSet = registry.registerExitCall(target, exitPointType, methodsInStack,
                    exitPointName, async, backendProperties);
            if (transaction != null) {
                transaction.recordMetric(async, error, metricSet, timeTaken);
                return;
            }
            MetricState state = new MetricState(metricSet, async);
            state.record(timeTaken, error);
            state.flush();
        } catch (AggregatorCreationException e) {
            logger.debug("Exit call to " + target + " not recorded", e);
        } catch (MetricRegistrationException e) {
            logger.debug("Exit call to " + target + " not recorded", e);
        }
    }

    static Map<String, String> propertiesOf(ExitCallContext exitCall) {
        return exitCall != null ? exitCall.getBackendProperties() : null;
    }

    static String targetOf(ExitCallInfo exitCallInfo) {
        return exitCallInfo != null && exitCallInfo.getIdentifyingProperties() != null
                ? exitCallInfo.getIdentifyingProperties().toString() : null;
    }

    public void aggregateExitCall(TransactionContext2 transaction, List<ComponentEntry> componentEntries,
            String toComponentId, TransactionExitPointType exitPointType, String exitPointName, boolean capture,
            int timeTakenInMillis, boolean error, boolean sync, ExitCallContext exitCall, boolean protectedCall) {
        record(owner, transaction, toComponentId, exitPointType, exitPointName, propertiesOf(exitCall), !sync,
                timeTakenInMillis, error);
    }

    public void aggregateCustomExitCall(TransactionContext2 transaction, String toComponentId,
            TransactionExitPointType exitPointType, List<ComponentEntry> componentEntries, String exitPointName,
            boolean capture, int timeTakenInMillis, boolean error, boolean sync, ExitCallContext exitCall,
            boolean protectedCall) {
        record(owner, transaction, toComponentId, exitPointType, exitPointName, propertiesOf(exitCall), !sync,
                timeTakenInMillis, error);
    }

    public void recordExitCall(TransactionContext2 transaction, String toComponentId,
            TransactionExitPointType exitPointType, String exitPointName, List<ComponentEntry> componentEntries,
            boolean capture, int timeTakenInMillis, boolean error, boolean sync, ExitCallContext exitCall,
            boolean protectedCall) {
        record(owner, transaction, toComponentId, exitPointType, exitPointName, propertiesOf(exitCall), !sync,
                timeTakenInMillis, error);
    }

    public void recordCustomExitCall(TransactionContext2 transaction, String toComponentId,
            TransactionExitPointType exitPointType, List<ComponentEntry> componentEntries, String exitPointName,
            boolean capture, int timeTakenInMillis, boolean error, boolean sync, ExitCallContext exitCall,
            boolean protectedCall) {
        record(owner, transaction, toComponentId, exitPointType, exitPointName, propertiesOf(exitCall), !sync,
                timeTakenInMillis, error);
    }

    public void recordExitCallInfo(TransactionContext2 transaction, ExitCallInfo exitCallInfo,
            TransactionExitPointType exitPointType, String exitPointName, List<ComponentEntry> componentEntries,
            boolean capture, int timeTakenInMillis, boolean error, boolean sync, ExitCallContext exitCall,
            boolean protectedCall) {
        record(owner, transaction, targetOf(exitCallInfo), exitPointType, exitPointName, propertiesOf(exitCall),
                !sync, timeTakenInMillis, error);
    }

    public void recordCustomExitCallInfo(TransactionContext2 transaction, ExitCallInfo exitCallInfo,
            TransactionExitPointType exitPointType, List<ComponentEntry> componentEntries, String exitPointName,
            boolean capture, int timeTakenInMillis, boolean error, boolean sync, ExitCallContext exitCall,
            boolean protectedCall) {
        record(owner, transaction, targetOf(exitCallInfo), exitPointType, exitPointName, propertiesOf(exitCall),
                !sync, timeTakenInMillis, error);
    }

    public void registerExitCall(TransactionContext2 transaction, String toComponentId,
            TransactionExitPointType exitPointType, String exitPointName, String component, boolean capture,
            int timeTakenInMillis, boolean error, boolean sync, ExitCallContext exitCall, boolean protectedCall) {
        record(owner, transaction, toComponentId, exitPointType, exitPointName, propertiesOf(exitCall), !sync,
                timeTakenInMillis, error);
    }
}
