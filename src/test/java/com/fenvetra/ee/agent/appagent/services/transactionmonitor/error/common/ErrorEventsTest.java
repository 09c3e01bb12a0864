package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.EventListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpCodeError;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCode;
import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.agent.commonservices.ServiceEventData;
import com.fenvetra.ee.controller.api.dto.CustomLoggerDefinition;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.HttpErrorReturnCode;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ErrorEventsTest {

    private static <T> T proxy(Class<T> type, List<Runnable> scheduled, Object... answers) {
        return type.cast(Proxy.newProxyInstance(ErrorEventsTest.class.getClassLoader(), new Class[] { type },
                (p, method, args) -> {
                    if (method.getName().equals("getIConfigChannel")) {
                        return proxy(IConfigurationChannel.class, scheduled);
                    }
                    for (Object answer : answers) {
                        if (method.getReturnType().isInstance(answer)) {
                            return answer;
                        }
                    }
                    if (args != null && args.length > 0 && args[0] instanceof Runnable) {
                        scheduled.add((Runnable) args[0]);
                    }
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                }));
    }

    private static HttpCodeError report(ErrorEventProcessor processor, long id) {
        HttpCodeError error = new HttpCodeError(new HttpErrorCode("code" + id, 500, 500, false), "failed");
        error.setErrorId(id);
        error.setReported(true);
        processor.registerErrorKey(error.getErrorName(), (StringErrorKey) error.getKey());
        processor.updateErrors(Collections.singletonMap(error.getErrorName(), id));
        processor.getQueue().offer(error);
        return error;
    }

    private static ErrorEventProcessor processorReportingTo(final List<ServiceEventData> events, List<Runnable> scheduled) {
        AgentServices services = new AgentServices(null) {
            @Override
            public void reportEvent(ServiceEventData event) {
                events.add(event);
            }
        };
        ErrorReporter reporter = new ErrorReporter(proxy(IConfigManager.class, scheduled), services,
                proxy(Scheduler.class, scheduled), 0L, 60L, 100, null, null);
        return reporter.getDispatcher();
    }

    @Test
    void errorEventsResumeOnceTheIntervalTaskResetsTheirBudget() {
        List<ServiceEventData> events = new ArrayList<ServiceEventData>();
        List<Runnable> scheduled = new ArrayList<Runnable>();
        ErrorEventProcessor processor = processorReportingTo(events, scheduled);

        for (long id = 1; id <= 7; id++) {
            report(processor, id);
        }
        processor.run();
        assertEquals(5, events.size());

        report(processor, 8L);
        processor.run();
        assertEquals(5, events.size());

        for (Runnable task : scheduled) {
            if (task instanceof ErrorReportTask) {
                task.run();
            }
        }
        HttpCodeError last = report(processor, 9L);
        processor.run();
        assertEquals(6, events.size());
        assertEquals(9L, processor.registerError(last));
    }

    @Test
    void aBatchWithAKeyNamedButNotYetResolvedStillReportsItsOtherErrors() {
        List<ServiceEventData> events = new ArrayList<ServiceEventData>();
        List<Runnable> scheduled = new ArrayList<Runnable>();
        ErrorEventProcessor processor = processorReportingTo(events, scheduled);

        HttpCodeError named = new HttpCodeError(new HttpErrorCode("named", 502, 502, false), "bad gateway");
        processor.registerErrorKey(named.getErrorName(), (StringErrorKey) named.getKey());
        processor.getQueue().offer(named);
        HttpCodeError fresh = new HttpCodeError(new HttpErrorCode("fresh", 503, 503, false), "unavailable");
        fresh.setReported(true);
        processor.getQueue().offer(fresh);
        processor.run();

        assertEquals(1, events.size());
    }

    @Test
    void theControllersErrorConfigurationReachesTheMonitorsErrorCapture() {
        List<Runnable> scheduled = new ArrayList<Runnable>();
        TransactionMonitor monitor = TransactionMonitorService.getTransactionMonitor();
        IConfigManager configManager = (IConfigManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { IConfigManager.class }, (p, method, args) -> null);
        monitor.init(null, null, new AgentServices(null), null, configManager,
                proxy(InstrumentationContext.class, scheduled, new InterceptorRegistry()), proxy(Scheduler.class, scheduled));
        assertTrue(EventListener.isEnabled());
        HttpErrorReturnCode code = new HttpErrorReturnCode();
        code.setName("teapot");
        code.setLowerBound(418);
        code.setUpperBound(418);
        ErrorConfiguration configuration = new ErrorConfiguration();
        configuration.setHttpErrorReturnCodes(new HttpErrorReturnCode[] { code });
        configuration.setCustomerLoggerDefinitions(new CustomLoggerDefinition[0]);

        new AgentKernel().applyErrorConfiguration(configuration, Logger.getLogger("test"));

        HttpErrorCode[] codes = monitor.getErrorCaptureService().getHttpErrorCodes();
        assertEquals(1, codes.length);
        assertEquals("teapot", codes[0].getName());
    }
}
