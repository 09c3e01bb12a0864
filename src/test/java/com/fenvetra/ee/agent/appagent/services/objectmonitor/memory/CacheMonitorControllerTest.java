package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.controller.api.dto.memory.CustomCacheConfiguration;
import com.fenvetra.ee.util.spi.Scheduler;
import org.junit.jupiter.api.Test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CacheMonitorControllerTest {

    @Test
    void staticFieldScanRunsWhileMemoryStructureMonitoringIsOn() {
        final List<String> calls = new ArrayList<String>();
        InvocationHandler handler = new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("scheduleWithFixedDelay")) {
                    calls.add("scheduled");
                    return Proxy.newProxyInstance(getClass().getClassLoader(),
                            new Class<?>[]{method.getReturnType()}, this);
                }
                return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
            }
        };
        Scheduler scheduler = (Scheduler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Scheduler.class}, handler);
        MemoryMonitor monitor = new MemoryMonitor(null, null, scheduler) {
            @Override
            public void setConfigurations(CustomCacheConfiguration[] configs, boolean isAll) {
            }
        };
        CacheMonitorController controller = new CacheMonitorController(monitor, new AgentServices(null));
        try {
            controller.start();
            assertEquals(Arrays.asList("scheduled"), calls);
        } finally {
            CacheMonitorController.enabled.set(true);
        }
    }
}
