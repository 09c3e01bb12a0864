package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.appdynamics.org.w3c.dom.Element;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The context an interceptor works in: the configuration element of its rule, and the components registered
 * for it by type.
 */
public class InterceptionContext {

    public static volatile int mode;

    private final Element config;
    private final Map<Class<?>, Object> components = new ConcurrentHashMap<Class<?>, Object>();

    public InterceptionContext(Element config) {
        this.config = config;
    }

    public Element getMetadataElement() {
        return config;
    }

    public Object get(Class<?> type) {
        return components.get(type);
    }
}
