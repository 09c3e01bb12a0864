package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.InfoPoint;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.AggregatorCreationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.AggregatorProvider;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricKey;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricRegistrationException;
import com.fenvetra.ee.controller.api.dto.InfoPointMetricDefinition;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The metric store of information points: the call count, duration and error
 * count metrics of each qualifier, the custom metric definitions and the
 * information points registered with them.
 */
public class TransactionInterceptor {
    private static final Logger LOG = Logger.getLogger(TransactionInterceptor.class.getName());

    private final AggregatorProvider provider;
    private final Map<String, InfoPointMetricDefinition> definitions = new ConcurrentHashMap<String, InfoPointMetricDefinition>();
    private final Set<InfoPoint> infoPoints = ConcurrentHashMap.newKeySet();

    public TransactionInterceptor(AggregatorProvider provider) {
        this.provider = provider;
    }

    public void reset() {
        this.definitions.clear();
        this.infoPoints.clear();
    }

    public MetricKey getCallCountKey(String qualifier) {
        return new MetricCounter(InfoPointPerformanceCounterType.CALLS_PER_MIN, qualifier).getOrCreateMetric();
    }

    public MetricKey getDurationKey(String qualifier) {
        return new MetricCounter(InfoPointPerformanceCounterType.AVERAGE_RESPONSE_TIME, qualifier).getOrCreateMetric();
    }

    public MetricKey getErrorCountKey(String qualifier) {
        return new MetricCounter(InfoPointPerformanceCounterType.ERRORS_PER_MIN, qualifier).getOrCreateMetric();
    }

    public MetricAggregator createAggregator(MetricCounter counter)
            throws AggregatorCreationException, MetricRegistrationException {
        return this.provider.createAggregator(counter.getOrCreateMetric());
    }

    private MetricAggregator create(InfoPointPerformanceCounterType type, String qualifier) {
        MetricCounter counter = new MetricCounter(type, qualifier);
        try {
            return createAggregator(counter);
        } catch (AggregatorCreationException e) {
            LOG.warn("Cannot create metric " + counter, e);
        } catch (MetricRegistrationException e) {
            LOG.warn("Cannot register metric " + counter, e);
        }
        return null;
    }

    public MetricAggregator createCallCountAggregator(String qualifier) {
        return create(InfoPointPerformanceCounterType.CALLS_PER_MIN, qualifier);
    }

    public MetricAggregator createDurationAggregator(String qualifier) {
        return create(InfoPointPerformanceCounterType.AVERAGE_RESPONSE_TIME, qualifier);
    }

    public MetricAggregator createErrorCountAggregator(String qualifier) {
        return create(InfoPointPerformanceCounterType.ERRORS_PER_MIN, qualifier);
    }

    public void registerMetric(InfoPointMetricDefinition definition, String name) {
        if (definition != null && name != null) {
            this.definitions.put(name, definition);
        }
    }

    public void registerInfoPoint(InfoPoint infoPoint) {
        if (infoPoint != null) {
            this.infoPoints.add(infoPoint);
        }
    }
}
