package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.controller.api.dto.RawMetricValue;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.util.org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SampleCollectorTest {

    @Test
    void collectMetricsReportsSmallestSampleAsMinimum() {
        SampleCollector collector = new SampleCollector(new AgentFlags("samples"));
        collector.addSample(40);
        collector.addSample(15);
        collector.addSample(70);
        RawMetricValue value = collector.collectMetrics(new LoggerAdapter(Logger.getLogger("samples")));
        assertEquals(15, value.getMin());
        assertEquals(70, value.getMax());
        assertEquals(125, value.getSum());
        assertEquals(3, value.getCount());
    }
}
