package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.util.spi.Counter;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Turns a window of accumulators (name to counter) into a plain, name-sorted
 * map of name to value for diagnostics.
 */
public final class AccumulatorSummary {

    private AccumulatorSummary() {
    }

    public static Map<String, Object> toMap(Map<?, ?> accumulators) {
        Map<String, Object> out = new TreeMap<String, Object>();
        if (accumulators == null) {
            return out;
        }
        for (Map.Entry<?, ?> e : accumulators.entrySet()) {
            if (e.getKey() == null) {
                continue;
            }
            out.put(String.valueOf(e.getKey()), valueOf(e.getValue()));
        }
        return out;
    }

    /** @return the current value of an accumulator: a number when it holds one */
    static Object valueOf(Object accumulator) {
        if (accumulator == null) {
            return 0L;
        }
        if (accumulator instanceof AtomicLong) {
            return ((AtomicLong) accumulator).get();
        }
        if (accumulator instanceof AtomicInteger) {
            return (long) ((AtomicInteger) accumulator).get();
        }
        if (accumulator instanceof Number) {
            return ((Number) accumulator).longValue();
        }
        if (accumulator instanceof Counter) {
            return ((Counter) accumulator).get();
        }
        if (accumulator instanceof MetricAggregator) {
            return ((MetricAggregator) accumulator).getValue();
        }
        return String.valueOf(accumulator);
    }
}
