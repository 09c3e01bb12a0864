package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.BusinessTransactionMetrics;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.CountingMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.TimedMetricAggregator;
import com.fenvetra.ee.controller.api.dto.StallConfiguration;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The metric settings and running counts of one business transaction: whether
 * its metrics are collected, the aggregators its counters report to and the
 * call, error, slow and stall counts of the current period.
 */
public class Settings extends ExitCallMetrics {
    public static int controlFlag;
    public static int detailEnabled;
    public static int detailMode;
    public static int mode;

    private static final String ENABLED = "enabled";
    private static final String STALL_ABSOLUTE_TIME = "stall-absolute-time-secs";
    private static final String STALL_MULTIPLIER = "stall-sla-multiplier";
    private static final String PERCENTILES_ENABLED = "percentile-metrics-enabled";

    private final Map<String, String> metricsConfig;
    private final long businessTransactionId;
    private final BusinessTransactionMetrics metrics = new BusinessTransactionMetrics();
    private final Map<BTPerformanceCounterType, MetricAggregator> aggregators = new HashMap<BTPerformanceCounterType, MetricAggregator>();
    private final AtomicLong callCount = new AtomicLong();
    private volatile Map<Object, Object> callerInfo;
    private final TransactionConfig transactionConfig = new TransactionConfig();
    private final EventCounter errorCounter = new EventCounter();
    private final EventCounter abandonCounter = new EventCounter();

    public Settings(Map<String, String> metricsConfig) {
        this(metricsConfig, -1L);
    }

    public Settings(Map<String, String> metricsConfig, long businessTransactionId) {
        this.metricsConfig = metricsConfig != null ? metricsConfig : Collections.<String, String>emptyMap();
        this.businessTransactionId = businessTransactionId;
    }

    public boolean isEnabled() {
        String value = this.metricsConfig.get(ENABLED);
        return value == null || Boolean.parseBoolean(value.trim());
    }

    public StallConfiguration getStallConfiguration() {
        String absolute = this.metricsConfig.get(STALL_ABSOLUTE_TIME);
        String multiplier = this.metricsConfig.get(STALL_MULTIPLIER);
        if (absolute == null && multiplier == null) {
            return null;
        }
        StallConfiguration config = new StallConfiguration();
        config.setAbsoluteTimeInSecs(parse(absolute));
        config.setBtSLAViolationMultiplier(parse(multiplier));
        return config;
    }

    private static int parse(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void start(Map<Object, Object> callerInfo) {
        this.callerInfo = callerInfo;
        this.callCount.incrementAndGet();
    }

    public Map<Object, Object> getCallerInfo() {
        return this.callerInfo;
    }

    public BusinessTransactionMetrics getMetrics() {
        return this.metrics;
    }

    public synchronized MetricAggregator createAggregator(BTPerformanceCounter counter) {
        MetricAggregator aggregator = this.aggregators.get(counter.getType());
        if (aggregator == null) {
            aggregator = newAggregator(counter);
            this.aggregators.put(counter.getType(), aggregator);
        }
        return aggregator;
    }

    protected MetricAggregator newAggregator(BTPerformanceCounter counter) {
        return counter.getType().isCount() ? new CountingMetricAggregator() : new TimedMetricAggregator();
    }

    private synchronized MetricAggregator aggregator(BTPerformanceCounterType type) {
        return this.aggregators.get(type);
    }

    public MetricAggregator getCallCountAggregator() {
        return aggregator(BTPerformanceCounterType.CALL_COUNT);
    }

    public MetricAggregator getTimeAggregator() {
        return aggregator(BTPerformanceCounterType.AVERAGE_RESPONSE_TIME);
    }

    public MetricAggregator getCountAggregator() {
        return aggregator(BTPerformanceCounterType.NUM_END_TO_END_COUNT);
    }

    public MetricAggregator getEndToEndAggregator() {
        return aggregator(BTPerformanceCounterType.AVERAGE_END_TO_END_LATENCY_TIME);
    }

    private long valueOf(BTPerformanceCounterType type) {
        MetricAggregator aggregator = aggregator(type);
        return aggregator != null ? aggregator.getValue() : 0L;
    }

    public long getCallCount() {
        MetricAggregator aggregator = aggregator(BTPerformanceCounterType.CALL_COUNT);
        return aggregator != null ? aggregator.getValue() : this.callCount.get();
    }

    public long getErrorCount() {
        return valueOf(BTPerformanceCounterType.ERRORS_PER_MIN);
    }

    public long getSlowCount() {
        return valueOf(BTPerformanceCounterType.SLOW_END_TO_END_LATENCY_COUNT);
    }

    public long getVerySlowCount() {
        return valueOf(BTPerformanceCounterType.VERY_SLOW_END_TO_END_LATENCY_COUNT);
    }

    public long getStallCount() {
        return valueOf(BTPerformanceCounterType.STALL_END_TO_END_LATENCY_COUNT);
    }

    public TransactionConfig getTransactionConfig() {
        return this.transactionConfig;
    }

    public final class TransactionConfig {
        private final PercentileConfig percentileConfig = new PercentileConfig();

        public PercentileConfig getPercentileConfig() {
            return this.percentileConfig;
        }
    }

    public final class PercentileConfig {
        public boolean isEnabled() {
            String value = metricsConfig.get(PERCENTILES_ENABLED);
            return value != null && Boolean.parseBoolean(value.trim());
        }
    }

    public EventCounter getErrorCounter() {
        return this.errorCounter;
    }

    public EventCounter getAbandonCounter() {
        return this.abandonCounter;
    }

    /**
     * A running count of events (errors, abandoned requests) of the transaction.
     */
    public static final class EventCounter {
        private final AtomicLong count = new AtomicLong();

        public void increment(long events) {
            this.count.addAndGet(events);
        }
    }
}
