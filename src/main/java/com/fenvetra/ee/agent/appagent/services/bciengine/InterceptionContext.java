package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.appdynamics.org.w3c.dom.Element;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The context an interceptor works in: the thread it serves, the configuration element of its rule, and the
 * components registered for it by type.
 */
public class InterceptionContext {

    public static volatile int mode;

    private final Thread thread;
    private final Element config;
    private final Map<Class<?>, Object> components = new ConcurrentHashMap<Class<?>, Object>();

    public InterceptionContext(Thread thread) {
        this.thread = thread;
        this.config = null;
    }

    public InterceptionContext(Element config) {
        this.thread = null;
        this.config = config;
    }

    public Thread getThread() {
        return thread;
    }

    public Element getConfig() {
        return config;
    }

    public Element getMetadataElement() {
        return config;
    }

    public <T> void put(Class<T> type, T component) {
        components.put(type, component);
    }

    public Object get(Class<?> type) {
        return components.get(type);
    }

    public Object getComponent(Class<?> type) {
        return get(type);
    }

    public Object getInstance(Class<?> type) {
        return get(type);
    }
}
