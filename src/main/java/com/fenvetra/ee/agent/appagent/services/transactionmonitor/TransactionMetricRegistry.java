package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.AggregationRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ExitPointMetricSet;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ExitPointMetrics;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ExitPointMetricsCallback;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.Settings;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.AggregatorCreationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.AggregatorProvider;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricRegistrationException;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The metric aggregators of one business transaction: its performance counters, kept by its metric
 * settings, and the response time, call and error aggregators of each backend it calls.
 */
public class TransactionMetricRegistry {
    private final BusinessTransaction2 transaction;
    private final ConcurrentMap<String, ExitPointMetricSet> exitCalls = new ConcurrentHashMap<String, ExitPointMetricSet>();
    private volatile ExitPointMetrics exitPointMetrics;

    public TransactionMetricRegistry(BusinessTransaction2 transaction) {
        this.transaction = transaction;
    }

    public MetricAggregator aggregatorFor(BTPerformanceCounter counter)
            throws AggregatorCreationException, MetricRegistrationException {
        Settings settings = transaction.getMetricsSettings();
        if (settings != null) {
            return settings.createAggregator(counter);
        }
        return provider().createAggregator(counter.createMetric(transaction.getId()));
    }

    public ExitPointMetricSet registerExitCall(String targetTierName, TransactionExitPointType exitPointType,
            List<String> methodsInStack, String callingMethodName, boolean async, Map<String, String> backendProperties)
            throws AggregatorCreationException, MetricRegistrationException {
        String name = transaction.getInternalName() + "|" + targetTierName + (async ? "|async" : "");
        ExitPointMetricSet metricSet = exitCalls.get(name);
        if (metricSet == null) {
            AggregatorProvider provider = provider();
            ExitPointMetrics owner = exitPointMetrics(provider);
            ExitPointMetricSet created = new ExitPointMetricSet(
                    provider.createAggregator(new AggregationRequest(exitPointType, name, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME).buildTags()),
                    provider.createAggregator(new AggregationRequest(exitPointType, name, BTPerformanceCounterType.CALLS_PER_MIN).buildTags()),
                    provider.createAggregator(new AggregationRequest(exitPointType, name, BTPerformanceCounterType.ERRORS_PER_MIN).buildTags()),
                    new ExitPointMetricsCallback(owner, owner, exitPointType));
            metricSet = exitCalls.putIfAbsent(name, created);
            if (metricSet == null) {
                metricSet = created;
            }
        }
        return metricSet;
    }

    private ExitPointMetrics exitPointMetrics(AggregatorProvider provider) {
        if (exitPointMetrics == null) {
            synchronized (this) {
                if (exitPointMetrics == null) {
                    exitPointMetrics = new ExitPointMetrics(provider);
                }
            }
        }
        return exitPointMetrics;
    }

    private static AggregatorProvider provider() throws AggregatorCreationException {
        TransactionMonitor monitor = TransactionMonitor.getInstance();
        AgentContext context = monitor != null ? monitor.getAgentContext() : null;
        if (context == null || context.getAggregatorProvider() == null) {
            throw new AggregatorCreationException("No metric aggregator provider");
        }
        return context.getAggregatorProvider();
    }
}
