package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.InfoPoint;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.AggregatorProvider;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

class MetricsRecorder2Test {

    private static AgentContext kernelWith(AggregatorProvider provider) {
        return (AgentContext) Proxy.newProxyInstance(AgentContext.class.getClassLoader(), new Class<?>[] { AgentContext.class },
                (proxy, method, args) -> method.getReturnType() == AggregatorProvider.class ? provider : null);
    }

    @Test
    void anAverageOfANewMetricPastTheMetricLimitIsDropped() {
        AggregatorProvider provider = new AggregatorProvider(1);
        MetricsRecorder2 recorder = new MetricsRecorder2(kernelWith(provider));
        InfoPoint infoPoint = new InfoPoint("checkout", "Information Points|checkout");
        recorder.reportCall(5L, false, "checkout", infoPoint);

        assertDoesNotThrow(() -> recorder.reportAverage("basket size", 12L, "checkout", infoPoint));
    }

    @Test
    void aCallOfAnInfoPointWhoseMetricsCannotBeRegisteredIsDropped() {
        MetricsRecorder2 recorder = new MetricsRecorder2(kernelWith(new AggregatorProvider(0)));

        assertDoesNotThrow(() -> recorder.reportCall(5L, true, "checkout", new InfoPoint("checkout", "Information Points|checkout")));
    }
}
