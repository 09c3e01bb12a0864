package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.JmxCollectorHook;
import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.agent.commonservices.metricgeneration.MetricGenerationSignals;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.AggregatorProvider;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricKey;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.configuration.AgentScheduler;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.util.version.Version;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.instrument.Instrumentation;

class DefaultAgentContext extends AgentConfiguration implements AgentContext {
    private static final Logger logger = Logger.getLogger(DefaultAgentContext.class.getName());

    private final IConfigManager configManager;
    private final AgentServices agentServices;
    private final AggregatorProvider aggregatorProvider = new AggregatorProvider();
    private final MetricGenerationNotifier configNotifier = new MetricGenerationNotifier();
    private volatile boolean enabled = true;

    DefaultAgentContext(IConfigManager configManager, AgentServices agentServices) {
        this.configManager = configManager;
        this.agentServices = agentServices;
    }

    public void reportAverageMetric(String name, long value) {
        reportMetric(name, value, MetricAggregatorType.AVERAGE, MetricTimeRollupType.AVERAGE, MetricClusterRollupType.INDIVIDUAL);
    }

    public void reportSumMetric(String name, long value) {
        reportMetric(name, value, MetricAggregatorType.SUM, MetricTimeRollupType.SUM, MetricClusterRollupType.COLLECTIVE);
    }

    public void reportObservedMetric(String name, long value) {
        reportMetric(name, value, MetricAggregatorType.OBSERVATION, MetricTimeRollupType.CURRENT, MetricClusterRollupType.COLLECTIVE);
    }

    public void reportMetric(String name, long value, MetricAggregatorType aggregatorType, MetricTimeRollupType timeRollupType,
                             MetricClusterRollupType clusterRollupType) {
        if (!enabled || name == null || aggregatorType == null || timeRollupType == null || clusterRollupType == null) {
            return;
        }
        MetricKey key = new MetricKey(name, aggregatorType, timeRollupType, clusterRollupType, MetricHoleHandlingType.REGULAR_COUNTER);
        try {
            MetricAggregator aggregator = aggregatorProvider.createAggregator(key);
            aggregator.report(value);
        } catch (Exception e) {
            logger.warn("Cannot report metric " + name + ": " + e.getMessage());
        }
    }

    public AggregatorProvider getAggregatorProvider() {
        return aggregatorProvider;
    }

    public AggregatorProvider getMetricHandler() {
        return aggregatorProvider;
    }

    public MetricGenerationNotifier getConfigNotifier() {
        return configNotifier;
    }

    public AgentScheduler getAgentRuntime() {
        return AgentScheduler.getInstance();
    }

    public IConfigManager getConfigManager() {
        return configManager;
    }

    public String getLogsDir() {
        JavaAgent agent = JavaAgent.getInstance();
        IAgentKernel kernel = agent == null ? null : agent.getKernel();
        return kernel == null ? null : kernel.getLogsDir();
    }

    public boolean isInitializedAndAgentEnabled() {
        return configManager.getIConfigChannel().isInitializedAndAgentEnabled();
    }

    public Version getControllerVersion() {
        return configManager.getIConfigChannel().getControllerVersion();
    }

    public Instrumentation getInstrumentation() {
        return AgentEntryPoint.getInstrumentation();
    }

    public JmxCollectorHook getMemoryService() {
        return JmxCollectorHookProvider.getHook(logger);
    }

    public void enable() {
        enabled = true;
        configNotifier.signal(MetricGenerationSignals.REFRESH_REQUESTED);
    }

    public void disable() {
        enabled = false;
        aggregatorProvider.resetAll();
    }
}
