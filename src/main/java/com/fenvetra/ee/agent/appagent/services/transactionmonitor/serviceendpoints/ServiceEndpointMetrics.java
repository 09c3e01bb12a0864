/*
 * Records response time, call count and error count for one business transaction, identified by
 * btId, through MetricAggregators that are fetched from the MetricService when the object is
 * constructed. The start time is taken at field initialization, so the elapsed time reported on
 * completion runs from construction to that call. recordCompletion reports the elapsed time and
 * one call, plus one error when asked; setError is another way to make that same call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTCounterMetric;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricService;
import com.fenvetra.ee.util.TimeUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ServiceEndpointMetrics {

    private static final Logger logger = Logger.getLogger(decode(""));

    private MetricAggregator responseTimeAggregator;
    private MetricAggregator callsAggregator;
    private MetricAggregator errorsAggregator;
    /**
     * Set once, so every later completion on this object measures from this same instant.
     */
    private long startTime = TimeUtil.now();
    private long btId;
    private MetricService metricService;

    public ServiceEndpointMetrics(long btId, MetricService metricService) {
        this.btId = btId;
        this.metricService = metricService;
        initCounters();
    }

    private void initCounters() {
        try {
            // Each aggregator is looked up by the metric id built from btId and its counter type.
            responseTimeAggregator = this.metricService.getAggregator(new BTCounterMetric(btId, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME).getMetricId());
            callsAggregator = this.metricService.getAggregator(new BTCounterMetric(btId, BTPerformanceCounterType.CALLS_PER_MIN).getMetricId());
            errorsAggregator = this.metricService.getAggregator(new BTCounterMetric(btId, BTPerformanceCounterType.ERRORS_PER_MIN).getMetricId());
        }
        catch (Exception e) { // counters stay unset when registration fails
        }
    }

    public void recordCompletion(boolean isError) {
        // For example, an object built at 1000 and completed at 1250 reports 250 as its response
        // time, in TimeUtil.now units.
        final long diff = TimeUtil.now() - startTime;
        this.responseTimeAggregator.report(diff);
        // Calls and errors each count as one per completion, so every repeated call on one object
        // adds another call.
        this.callsAggregator.report(1L);
        if (isError)
        {
            errorsAggregator.report(1L);
        }
        if (logger.isDebugEnabled()) {
            // The current time is read again for the log line, so it can be later than the instant
            // used for diff.
            logger.debug(String.format(messages[0], btId, diff, TimeUtil.now(), startTime, isError));
        }
    }

    /**
     * This records a full completion, not just the error state, so calling both this and
     * recordCompletion for one transaction reports it twice.
     */
    public void setError(boolean isError) {
        recordCompletion(isError);
    }

    @Override
    public String toString() {
        return String.format(messages[1], btId);
    }


    private static final String[] messages;

    static {
        messages = new String[]{decode(""), decode("")};
    }

    // reverses the XOR obfuscation of a string literal
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 3;
        }
        int[] key = {41, 72, 46, 23, 3};
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= key[i % 5];
        }
        return new String(chars).intern();
    }
}
