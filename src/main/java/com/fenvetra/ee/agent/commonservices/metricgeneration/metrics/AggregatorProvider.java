package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.CountingMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregationService;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.RollingMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.SampledMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.SimpleMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.SummingMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.TimedMetricAggregator;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;

/**
 * Creates and registers the aggregator of a metric, one per metric key.
 */
public class AggregatorProvider extends MetricAggregationService implements MetricService {

    public static final int DEFAULT_MAX_METRICS = 5000;

    private final int maxMetrics;

    public AggregatorProvider() {
        this(DEFAULT_MAX_METRICS);
    }

    public AggregatorProvider(int maxMetrics) {
        this.maxMetrics = maxMetrics;
    }

    public MetricAggregator createAggregator(MetricKey key) throws AggregatorCreationException, MetricRegistrationException {
        if (key == null || key.getName() == null || key.getAggregatorType() == null) {
            throw new AggregatorCreationException("No metric name or aggregator type: " + key);
        }
        MetricAggregator existing = aggregators.get(key);
        if (existing != null) {
            return existing;
        }
        if (aggregators.size() >= maxMetrics) {
            throw new MetricRegistrationException("Metric limit " + maxMetrics + " reached, not registering " + key.getName());
        }
        MetricAggregator created = newAggregator(key);
        MetricAggregator previous = aggregators.putIfAbsent(key, created);
        return previous != null ? previous : created;
    }

    public MetricAggregator registerAggregator(MetricKey key) throws AggregatorCreationException, MetricRegistrationException {
        return createAggregator(key);
    }

    @Override
    public MetricAggregator getAggregator(MetricKey key) throws MetricLookupException {
        MetricAggregator aggregator = findAggregator(key);
        if (aggregator != null) {
            return aggregator;
        }
        try {
            return createAggregator(key);
        } catch (AggregatorCreationException e) {
            throw new MetricLookupException(String.valueOf(key), e);
        } catch (MetricRegistrationException e) {
            throw new MetricLookupException(String.valueOf(key), e);
        }
    }

    private static MetricAggregator newAggregator(MetricKey key) {
        switch (key.getAggregatorType()) {
            case SUM:
                return key.getHoleHandlingType() == MetricHoleHandlingType.RATE_COUNTER
                        ? new CountingMetricAggregator() : new SummingMetricAggregator();
            case OBSERVATION:
                return new SimpleMetricAggregator();
            case OBSERVATION_FOREVERINCREASING:
                return new RollingMetricAggregator();
            case ADVANCED_AVERAGE:
                return new SampledMetricAggregator();
            case AVERAGE:
            default:
                return new TimedMetricAggregator();
        }
    }
}
