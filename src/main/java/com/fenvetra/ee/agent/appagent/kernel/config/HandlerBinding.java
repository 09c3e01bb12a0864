package com.fenvetra.ee.agent.appagent.kernel.config;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

final class HandlerBinding<T> {
    private final Method method;
    private final ValueConverter<T> converter;
    private final WeakReference<Object> handler;
    private final String eventPrefix;
    private final String feature;

    HandlerBinding(Method method, ValueConverter<T> converter, Object handler, String eventPrefix, String feature,
                   ReferenceQueue<Object> queue) {
        this.method = method;
        this.converter = converter;
        this.handler = new WeakReference<Object>(handler, queue);
        this.eventPrefix = eventPrefix;
        this.feature = feature;
        if (!method.isAccessible()) {
            method.setAccessible(true);
        }
    }

    static String nameOf(HandlerBinding binding) {
        return binding.feature + "." + binding.method.getName();
    }

    boolean isActive() {
        return handler.get() != null;
    }

    void deliver(String message) throws Exception {
        Object target = handler.get();
        if (target == null) {
            return;
        }
        String value = message;
        if (eventPrefix.length() > 0) {
            if (message == null || !message.startsWith(eventPrefix)) {
                return;
            }
            value = message.substring(eventPrefix.length());
        }
        method.invoke(target, converter.convert(value));
    }

    String description() {
        return nameOf(this) + (eventPrefix.length() > 0 ? " [" + eventPrefix + "]" : "");
    }
}
