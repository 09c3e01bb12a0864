package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernelSpi;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.MonitorTask;
import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.util.spi.Scheduler;
import org.junit.jupiter.api.Test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MemoryObjectMonitorTest {

    @Test
    void recordOfAKeyIsAddedWhileTheKeysFirstRecordIsBeingAdded() {
        final MemoryObjectMonitor monitor = newMonitor();
        final boolean[] added = new boolean[1];
        MonitoredObject first = new MonitoredObject("key", "key", "key", "id", null, 1L,
                ApplicationDiagnosticDataType.MEMORY) {
            @Override
            public String toString() {
                added[0] = monitor.addRecord(record("key"));
                return super.toString();
            }
        };

        assertTrue(monitor.addRecord(first));
        assertTrue(added[0]);
    }

    @Test
    void recordOfANewKeyIsRefusedOnceTheKeyMapsAreFull() {
        MemoryObjectMonitor monitor = newMonitor();
        for (int i = 0; i < 500; i++) {
            assertTrue(monitor.addRecord(record("key" + i)));
        }

        assertFalse(monitor.addRecord(record("key500")));
    }

    @Test
    void recordWhoseObjectWasCollectedNamesItsClassInDebugMode() {
        MonitoredObject record = new MonitoredObject(new StringBuilder(), "key", "key", "id", null, 1L,
                ApplicationDiagnosticDataType.MEMORY);
        for (int i = 0; i < 50 && null != record.getObject(); i++) {
            System.gc();
        }
        assertNull(record.getObject());
        int debugFlag = MemoryObjectMonitor.debugFlag;
        MemoryObjectMonitor.debugFlag = 1;
        try {
            assertTrue(record.toString().contains(StringBuilder.class.getName()), record.toString());
        } finally {
            MemoryObjectMonitor.debugFlag = debugFlag;
        }
    }

    private static MonitoredObject record(String key) {
        return new MonitoredObject(key, key, key, "id", null, 1L, ApplicationDiagnosticDataType.MEMORY);
    }

    private static MemoryObjectMonitor newMonitor() {
        InvocationHandler stub = new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                Class<?> type = method.getReturnType();
                if (type == AgentServices.class) {
                    return new AgentServices(null);
                }
                if (type.isInterface()) {
                    return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{type}, this);
                }
                if (type == int.class || type == long.class) {
                    return type == int.class ? (Object) 0 : (Object) 0L;
                }
                return type == boolean.class ? Boolean.FALSE : null;
            }
        };
        return new MemoryObjectMonitor(stub(IConfigurationChannel.class, stub), stub(Scheduler.class, stub), null,
                stub(AgentKernelSpi.class, stub), stub(MonitorTask.class, stub));
    }

    private static <T> T stub(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(MemoryObjectMonitorTest.class.getClassLoader(), new Class<?>[]{type},
                handler));
    }
}
