package com.fenvetra.ee.agent.appagent.services.objectmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernelSpi;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CollectionMonitor;
import com.fenvetra.ee.agent.commonservices.AgentService;
import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.agent.commonservices.ServiceEventData;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

class CollectionSamplingTest {

    @Test
    void trackedCollectionIsSampledAndReportedAsAMemoryEvent() throws Exception {
        final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
        final AgentServices services = new AgentServices(new AgentService() {
            public boolean sendEvent(ServiceEventData event) {
                sent.add(event.getSummary());
                return true;
            }

            public boolean isEnabled() {
                return true;
            }
        });
        ObjectMonitorService2 service = new ObjectMonitorService2();
        service.setServiceContext((AgentKernelSpi) stub(AgentKernelSpi.class, services));
        service.configure((ConfigData) stub(ConfigData.class, services));
        service.start();
        MemoryMonitorState.setCollectionsEnabled(true);
        CollectionMonitor.interval = 1;
        service.allServicesStarted();

        List<String> tracked = new ArrayList<String>(Arrays.asList("a", "b", "c"));
        CollectionMonitor.trackAllocation(tracked);
        for (int i = 0; i < 50 && !String.valueOf(sent).contains("size 3 [a, b, c]"); i++) {
            Thread.sleep(100);
        }
        CollectionMonitor.disable();
        MemoryMonitorState.setCollectionsEnabled(false);
        CollectionMonitor.interval = CollectionMonitor.defaultInterval;
        assertTrue(String.valueOf(sent).contains("size 3 [a, b, c]"), String.valueOf(sent));
    }

    private static Object stub(Class<?> type, final AgentServices services) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            Class<?> result = method.getName().equals("getService") ? (Class<?>) args[0] : method.getReturnType();
            if (result == AgentServices.class) {
                return services;
            }
            if (result != Object.class && result.isAssignableFrom(AgentConfiguration.getScheduler().getClass())) {
                return AgentConfiguration.getScheduler();
            }
            if (result == java.util.Map.class) {
                return new HashMap<Object, Object>();
            }
            if (result == boolean.class) {
                return Boolean.FALSE;
            }
            if (result == int.class || result == long.class) {
                return result == int.class ? (Object) 0 : (Object) 0L;
            }
            if (result.isInterface()) {
                return stub(result, services);
            }
            return result.getName().startsWith("com.fenvetra") ? result.getConstructor().newInstance() : null;
        });
    }
}
