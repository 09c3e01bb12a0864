package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.ee.controller.api.dto.RawMetricValue;

import org.junit.jupiter.api.Test;

class TimedMetricAggregatorTest {

    @Test
    void aReportedBatchCountsAsItsCallsInTheAverage() {
        MetricAggregator aggregator = new TimedMetricAggregator();
        aggregator.record(40);
        aggregator.report(300, 3, 20, 200);
        aggregator.report(0, 0, 1, 1000);

        assertEquals(85, aggregator.getValue());
        RawMetricValue raw = aggregator.getRawValue();
        assertEquals(340, raw.getSum());
        assertEquals(4, raw.getCount());
        assertEquals(20, raw.getMin());
        assertEquals(200, raw.getMax());
    }
}
