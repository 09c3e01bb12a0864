package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.AggregatorCreationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricKey;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricRegistrationException;
import com.fenvetra.matchrule.ExecutionSpan;
import com.fenvetra.matchrule.MetricNode;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registers the metrics of JMX attributes, named "category|instance|metric", with the agent's aggregators and
 * reports their values; at most {@link #getMaxMetrics()} of them.
 */
public class MetricRegistry {

    private static final Logger LOG = Logger.getLogger(MetricRegistry.class.getName());

    protected final AgentContext agentContext;
    private final Map<String, MetricAggregator> aggregators = new ConcurrentHashMap<String, MetricAggregator>();

    public MetricRegistry(AgentContext agentContext) {
        this.agentContext = agentContext;
    }

    protected int getMaxMetrics() {
        return Integer.MAX_VALUE;
    }

    public ExecutionSpan getMetric(String category, String instance, String metricName, JmxAttribute attribute) {
        ExecutionSpan span = new ExecutionSpan(new MetricNode(category).addSegment(instance), metricName);
        if (!aggregators.containsKey(span.getPath())) {
            register(span, attribute);
        }
        return span;
    }

    public ExecutionSpan createMetric(String category, String instance, String metricName, JmxAttribute attribute) {
        ExecutionSpan span = new ExecutionSpan(new MetricNode(category).addSegment(instance), metricName);
        register(span, attribute);
        return span;
    }

    private void register(ExecutionSpan span, JmxAttribute attribute) {
        String path = span.getPath();
        if (aggregators.size() >= getMaxMetrics()) {
            LOG.warn("JMX metric limit " + getMaxMetrics() + " reached, not registering " + path);
            return;
        }
        MetricKey key = new MetricKey(path, attribute.getAggregatorType(), attribute.getTimeRollupType(),
                attribute.getClusterRollupType(), attribute.getHoleHandlingType());
        try {
            aggregators.put(path, agentContext.getAggregatorProvider().createAggregator(key));
            attribute.putValue(key);
        } catch (AggregatorCreationException e) {
            LOG.warn("Cannot create the aggregator of " + path, e);
        } catch (MetricRegistrationException e) {
            LOG.warn("Cannot register the metric " + path, e);
        }
    }

    public void reportMetric(ExecutionSpan span, JmxAttribute attribute, long value) {
        String path = span.getPath();
        MetricAggregator aggregator = aggregators.get(path);
        if (aggregator == null) {
            return;
        }
        aggregator.aggregate(value);
        for (MetricObserver observer : attribute.getObservers()) {
            observer.onMetricReported(path, value);
        }
    }

    public void unregisterAttribute(JmxAttribute attribute) {
        for (MetricKey key : attribute.getValues().keySet()) {
            aggregators.remove(key.getName());
        }
        attribute.clearValues();
    }
}
