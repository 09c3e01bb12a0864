package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicReference;

/** Interface stubs for tests: each call returns the answer (or the value an AtomicReference answer holds) where its type fits. */
public final class Stubs {

    private Stubs() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T stub(Class<T> type, Object answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            Class<?> returnType = method.getReturnType();
            Object value = answer instanceof AtomicReference ? ((AtomicReference<?>) answer).get() : answer;
            if (returnType.isInstance(value)) {
                return value;
            }
            return returnType == boolean.class ? Boolean.FALSE : returnType == long.class ? Long.valueOf(0L) : null;
        });
    }
}
