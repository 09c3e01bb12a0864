package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.AggregatorCreationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.LongMetric;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricKey;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricRegistrationException;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.matchrule.MetricNode;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Creates the JVM metrics of the JMX service and registers their aggregators with the agent.
 */
public class MetricFactory {

    private static final Logger LOG = Logger.getLogger(MetricFactory.class.getName());

    public LongMetric createMetric(MetricNode node, String name, AgentContext context) {
        return create(path(node, name), MetricAggregatorType.OBSERVATION, MetricTimeRollupType.AVERAGE, context);
    }

    public LongMetric getGaugeMetric(MetricNode node, String name, AgentContext context) {
        return create(path(node, name), MetricAggregatorType.OBSERVATION, MetricTimeRollupType.AVERAGE, context);
    }

    public LongMetric getCounterMetric(MetricNode node, String name, AgentContext context) {
        return create(path(node, name), MetricAggregatorType.OBSERVATION_FOREVERINCREASING, MetricTimeRollupType.CURRENT,
                context);
    }

    public LongMetric createStandaloneMetric(String name, AgentContext context) {
        return create(name, MetricAggregatorType.OBSERVATION, MetricTimeRollupType.AVERAGE, context);
    }

    private static String path(MetricNode node, String name) {
        return node.copy().addSegment(name).getPath();
    }

    private static LongMetric create(String path, MetricAggregatorType type, MetricTimeRollupType rollup,
            AgentContext context) {
        MetricAggregator aggregator = null;
        try {
            aggregator = context.getAggregatorProvider().createAggregator(new MetricKey(path, type, rollup,
                    MetricClusterRollupType.INDIVIDUAL, MetricHoleHandlingType.REGULAR_COUNTER));
        } catch (AggregatorCreationException e) {
            LOG.warn("Cannot create the aggregator of " + path, e);
        } catch (MetricRegistrationException e) {
            LOG.warn("Cannot register the metric " + path, e);
        }
        return new LongMetric(path, aggregator);
    }
}
