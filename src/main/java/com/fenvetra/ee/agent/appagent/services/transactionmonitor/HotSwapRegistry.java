package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The parts of the transaction monitor that are switched off and on again
 * when the agent is disabled or enabled while running; each part that has a
 * public enable and disable method is switched.
 */
public class HotSwapRegistry {
    private static final Logger LOG = Logger.getLogger(HotSwapRegistry.class);

    private final List<Object> components = new CopyOnWriteArrayList<Object>();
    private volatile boolean disabled;

    public void register(Object component) {
        if (component != null && !components.contains(component)) {
            components.add(component);
            if (disabled) {
                invoke(component, "disable");
            }
        }
    }

    public void disableAll() {
        disabled = true;
        for (Object component : components) {
            invoke(component, "disable");
        }
    }

    public void enableAll() {
        disabled = false;
        for (Object component : components) {
            invoke(component, "enable");
        }
    }

    private static void invoke(Object component, String methodName) {
        try {
            Method method = component.getClass().getMethod(methodName);
            method.invoke(component);
        } catch (NoSuchMethodException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(component.getClass().getName() + " cannot be switched by " + methodName);
            }
        } catch (Exception e) {
            LOG.warn("Could not " + methodName + " " + component.getClass().getName(), e);
        }
    }
}
