package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricKey;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.EnumUtils;
import com.fenvetra.matchrule.MetricNode;
import com.fenvetra.matchrule.MetricNodeType;

/**
 * Which aggregator an exit point metric needs: the exit point type, the
 * backend name and the counter.
 */
public class AggregationRequest {

    private final TransactionExitPointType exitPointType;
    private final String name;
    private final BTPerformanceCounterType counterType;

    public AggregationRequest(TransactionExitPointType exitPointType, String name, BTPerformanceCounterType counterType) {
        this.exitPointType = exitPointType;
        this.name = name;
        this.counterType = counterType;
    }

    /**
     * @return the metric path: exit call node, exit point type, backend name (when
     *         given), then the counter name
     */
    public String buildPath() {
        MetricNode node = new MetricNode(MetricNodeType.EXIT_CALL);
        if (exitPointType != null) {
            node.addSegment(EnumUtils.enumNameCopy(exitPointType, exitPointType));
        }
        if (name != null && name.length() > 0) {
            node.addSegment(name);
        }
        return node.getPath() + CounterNameResolver.resolve(counterType);
    }

    /** @return the key of the aggregator for this request */
    public MetricKey buildTags() {
        return MetricFactory.create(buildPath(), counterType);
    }

    public String toString() {
        return "AggregationRequest[" + exitPointType + ", " + name + ", " + counterType + "]";
    }
}
