package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernelSpi;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import org.junit.jupiter.api.Test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.HashMap;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ObjectTrackingServiceTest {

    @Test
    void resettingIncludedClassesReleasesTrackedCount() {
        InvocationHandler stub = new InvocationHandler() {
            public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) {
                Class<?> type = method.getReturnType();
                if (type.isInterface() && !method.getName().equals("getService")) {
                    return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{type}, this);
                }
                return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
            }
        };
        ServiceContext context = (ServiceContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{AgentKernelSpi.class}, stub);
        int before = ObjectTrackingService.getTrackedCount().get();

        ObjectTrackingService.trackIncludedObject(new Object());
        assertEquals(before + 1, ObjectTrackingService.getTrackedCount().get());

        new ObjectTrackingService(context, new HashMap<String, String>());
        assertEquals(0, ObjectTrackingService.getPendingObjects().size());
        assertEquals(before, ObjectTrackingService.getTrackedCount().get());
    }
}
