package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

/**
 * Counts the recorded events, whatever their value.
 */
public class CountingMetricAggregator extends SummingMetricAggregator {

    @Override
    public synchronized void record(long newValue) {
        sum++;
        count++;
    }
}
