package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.AggregatorCreationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.AggregatorProvider;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricRegistrationException;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Business transaction metric settings whose counters are registered with an
 * aggregator provider, so that they are reported with the agent metrics.
 */
public class MetricSettings extends Settings {
    private static final Logger LOG = Logger.getLogger(MetricSettings.class.getName());
    private static final long DEFAULT_FREQUENCY = 60000L;

    private final AggregatorProvider aggregatorProvider;
    private final long metricFrequency;

    public MetricSettings(AggregatorProvider aggregatorProvider) {
        this(aggregatorProvider, DEFAULT_FREQUENCY);
    }

    public MetricSettings(AggregatorProvider aggregatorProvider, long metricFrequency) {
        super(null);
        this.aggregatorProvider = aggregatorProvider;
        this.metricFrequency = metricFrequency;
    }

    @Override
    protected MetricAggregator newAggregator(BTPerformanceCounter counter) {
        String name = CounterNameResolver.resolve(counter.getType()) + "|" + counter.getCounterId()
                + "|" + this.metricFrequency;
        try {
            return this.aggregatorProvider.createAggregator(MetricFactory.create(name, counter.getType()));
        } catch (AggregatorCreationException e) {
            LOG.warn("Cannot create metric " + name, e);
        } catch (MetricRegistrationException e) {
            LOG.warn("Cannot register metric " + name, e);
        }
        return super.newAggregator(counter);
    }
}
