package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.kernel.MetricGenerationNotifier;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernelSpi;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import org.junit.jupiter.api.Test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JmxServiceTest {

    private final List<Runnable> repeatingTasks = new ArrayList<Runnable>();
    private int agentStateChecks;

    @Test
    void startSchedulesTheRepeatingAppServerPoll() throws Exception {
        JmxService service = new JmxService();
        service.setServiceContext((ServiceContext) stub(ServiceContext.class, AgentKernelSpi.class));
        service.configure((ConfigData) stub(ConfigData.class));
        try {
            service.start();
        } catch (NullPointerException e) {
            // after its collectors, start() goes on into the kernel's singletons, which this test does not build
        }

        for (Runnable task : repeatingTasks) {
            task.run();
            task.run();
        }
        assertEquals(2, agentStateChecks, "each app-server poll asks whether the agent is enabled before it collects");
    }

    /** A stand-in for the kernel's interfaces: records the scheduled tasks and the agent-state checks. */
    private Object stub(Class<?>... types) {
        InvocationHandler handler = (proxy, method, args) -> {
            String name = method.getName();
            Class<?> type = method.getReturnType();
            if (name.equals("scheduleAtFixedRate")) {
                repeatingTasks.add((Runnable) args[0]);
            } else if (name.equals("isInitializedAndAgentEnabled")) {
                agentStateChecks++;
            } else if (name.equals("getProperties")) {
                return new HashMap<String, String>();
            } else if (name.equals("getXmlConfig") || name.equals("getService") || name.equals("toString")) {
                return null;
            } else if (name.equals("hashCode")) {
                return System.identityHashCode(proxy);
            } else if (name.equals("equals")) {
                return proxy == args[0];
            }
            if (type == boolean.class) {
                return false;
            }
            if (type.isPrimitive() && type != void.class) {
                return type == long.class ? (Object) 0L : type == int.class ? (Object) 0 : null;
            }
            if (type == MetricGenerationNotifier.class) {
                return new MetricGenerationNotifier();
            }
            return type.isInterface() ? stub(type) : null;
        };
        return Proxy.newProxyInstance(getClass().getClassLoader(), types, handler);
    }
}
