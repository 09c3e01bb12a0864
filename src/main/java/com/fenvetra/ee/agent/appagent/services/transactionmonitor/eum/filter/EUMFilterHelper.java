package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter;

import com.appdynamics.apm.appagent.api.IEndUserMonitoringDelegate;

import java.lang.reflect.Method;

/**
 * Finds the agent's end user monitoring delegate from inside an application class loader.
 */
public final class EUMFilterHelper {
    private static final String AGENT_CLASS = "com.fenvetra.ee.agent.appagent.kernel.JavaAgent";
    private static volatile IEndUserMonitoringDelegate delegate;

    private EUMFilterHelper() {
    }

    public static IEndUserMonitoringDelegate getDelegate() {
        IEndUserMonitoringDelegate current = delegate;
        if (current == null) {
            try {
                Class<?> agentClass = Class.forName(AGENT_CLASS, true, ClassLoader.getSystemClassLoader());
                Object agent = agentClass.getMethod("getAgent").invoke(null);
                Object kernel = invoke(invoke(agent, "getAgentKernel"), "getLifeCycleManager");
                current = (IEndUserMonitoringDelegate) invoke(kernel, "getEumDelegate");
                delegate = current;
            } catch (Throwable t) {
                return null;
            }
        }
        return current;
    }

    private static Object invoke(Object target, String methodName) throws Exception {
        if (target == null) {
            return null;
        }
        Method method = target.getClass().getMethod(methodName);
        method.setAccessible(true);
        return method.invoke(target);
    }
}
