package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.commonservices.AgentClock;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregationService;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.SimpleMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricKey;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;
import com.fenvetra.ee.controller.api.dto.transientoperations.MetricStreamRequest;
import com.fenvetra.ee.events.OperationContext;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MetricStreamSessionTest {

    @Test
    void stoppedStreamIsNotRestarted() {
        final AtomicInteger running = new AtomicInteger();
        final ScheduledTask task = (ScheduledTask) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ScheduledTask.class}, (proxy, method, args) -> {
                    if (method.getName().equals("cancel")) {
                        running.decrementAndGet();
                        return true;
                    }
                    return method.getReturnType() == boolean.class ? false : null;
                });
        Scheduler scheduler = (Scheduler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Scheduler.class}, (proxy, method, args) -> {
                    if (method.getName().equals("scheduleRepeating")) {
                        running.incrementAndGet();
                    }
                    return method.getReturnType() == ScheduledTask.class ? task : null;
                });
        MetricAggregationService aggregators = new MetricAggregationService() {
            @Override
            public MetricAggregator findAggregator(MetricKey key) {
                return new SimpleMetricAggregator();
            }
        };
        MetricStreamSession session = new MetricStreamSession(new AgentClock(), scheduler, aggregators);
        OperationContext operation = new OperationContext();
        operation.setOperation(TransientOperationConstants.OPERATIONS.METRIC_STREAM.name());
        operation.setOpId("op");
        operation.setNvpList(new ITransientOperationParameters[]{new MetricStreamRequest()});

        session.handleOperation(operation);
        assertEquals(1, running.get());

        session.stopOperation("op");
        assertEquals(0, running.get());
    }
}
