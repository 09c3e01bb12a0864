package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallContext;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.AggregatorProvider;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricKey;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricLookupException;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * The metrics of diagnostic data (errors, memory, ...) by diagnostic id, and
 * the elapsed times and abandons of business transactions.
 */
public class MetricsStore {
    private static final Logger LOG = Logger.getLogger(MetricsStore.class.getName());

    private final AggregatorProvider provider;

    public MetricsStore(AggregatorProvider provider) {
        this.provider = provider;
    }

    private MetricAggregator aggregator(String name, boolean sum) {
        MetricKey key = new MetricKey(name, sum ? MetricAggregatorType.SUM : MetricAggregatorType.AVERAGE,
                sum ? MetricTimeRollupType.SUM : MetricTimeRollupType.AVERAGE, MetricClusterRollupType.INDIVIDUAL,
                MetricHoleHandlingType.REGULAR_COUNTER);
        try {
            return this.provider.getAggregator(key);
        } catch (MetricLookupException e) {
            LOG.warn("Cannot get metric " + name, e);
            return null;
        }
    }

    private static void record(MetricAggregator aggregator, long value) {
        if (aggregator != null) {
            aggregator.record(value);
        }
    }

    public MetricAggregator getAggregator(ApplicationDiagnosticDataType type, long id) {
        return aggregator(type + "|" + id, true);
    }

    public void reportError(long errorId, long count) {
        record(getAggregator(ApplicationDiagnosticDataType.ERROR, errorId), count);
    }

    public void reportEvent(ApplicationDiagnosticDataType type, long id, long event) {
        record(aggregator(type + "|" + id + "|events", true), event);
    }

    public void reportValue(ApplicationDiagnosticDataType type, long id, long value) {
        record(aggregator(type + "|" + id + "|values", false), value);
    }

    private static String transactionOf(ExitCallContext call) {
        BusinessTransaction2 transaction = call != null ? call.getBusinessTransaction() : null;
        return transaction != null ? String.valueOf(transaction.getId()) : null;
    }

    public void recordElapsed(int elapsed, ExitCallContext call) {
        String transaction = transactionOf(call);
        if (transaction != null) {
            record(aggregator("BT|" + transaction + "|elapsed", false), elapsed);
        }
    }

    public void recordAbandoned(ExitCallContext call) {
        String transaction = transactionOf(call);
        if (transaction != null) {
            record(aggregator("BT|" + transaction + "|abandoned", true), 1L);
        }
    }

    public AggregatorProvider getAggregator() {
        return this.provider;
    }

    public AggregatorProvider getRegistry() {
        return this.provider;
    }

    public void reportStartTime(ApplicationDiagnosticDataType type, long id, long startTime) {
        record(aggregator(type + "|" + id + "|start", false), startTime);
    }

    public void reportEndTime(ApplicationDiagnosticDataType type, long id, long endTime) {
        record(aggregator(type + "|" + id + "|end", false), endTime);
    }

    public void resetMetrics(ApplicationDiagnosticDataType type, long id) {
        record(getAggregator(type, id), 0L);
    }

    public void removeMetrics(ApplicationDiagnosticDataType type, long id) {
        resetMetrics(type, id);
    }
}
