package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.LongMetric;

/**
 * CPU usage over all processors, reported as a metric at each sample.
 */
class SampledCpuStrategy extends CpuStrategy {

    static final String METRIC_NAME = "JVM|Process CPU Usage %";

    private final LongMetric metric;
    private final int cpuCount;

    SampledCpuStrategy(AgentContext context, MetricFactory metricFactory, int cpuCount) {
        this.metric = metricFactory.createStandaloneMetric(METRIC_NAME, context);
        this.cpuCount = Math.max(1, cpuCount);
    }

    protected int processors() {
        return cpuCount;
    }

    protected void report(int percent) {
        metric.report(percent);
    }
}
