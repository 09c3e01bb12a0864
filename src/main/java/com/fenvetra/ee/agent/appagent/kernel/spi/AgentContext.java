package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.MetricGenerationNotifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.AggregatorProvider;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricAggregatorType;
import com.fenvetra.ee.agent.configuration.AgentScheduler;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.version.Version;

import java.lang.instrument.Instrumentation;

public interface AgentContext extends Scheduler {
    void reportAverageMetric(String name, long value);

    void reportSumMetric(String name, long value);

    void reportObservedMetric(String name, long value);

    void reportMetric(String name, long value, MetricAggregatorType aggregatorType, MetricTimeRollupType timeRollupType,
                      MetricClusterRollupType clusterRollupType);

    AggregatorProvider getAggregatorProvider();

    AggregatorProvider getMetricHandler();

    MetricGenerationNotifier getConfigNotifier();

    AgentScheduler getAgentRuntime();

    IConfigManager getConfigManager();

    String getLogsDir();

    boolean isInitializedAndAgentEnabled();

    Version getControllerVersion();

    Instrumentation getInstrumentation();

    JmxCollectorHook getMemoryService();

    void enable();

    void disable();
}
