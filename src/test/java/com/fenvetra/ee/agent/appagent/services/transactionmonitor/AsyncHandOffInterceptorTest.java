package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import org.junit.jupiter.api.Test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AsyncHandOffInterceptorTest {

    @Test
    void endOfJoinedHandOffWithDebugFlagOnOnlyRemovesTheThread() {
        final List<String> calls = new ArrayList<String>();
        InvocationHandler recorder = new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                calls.add(method.getName());
                return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
            }
        };
        AgentContext context = (AgentContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { AgentContext.class }, recorder);
        AsyncHandOffInterceptor interceptor = new AsyncHandOffInterceptor(context);
        TransactionManager saved = TransactionMonitorService.demarcator;
        boolean savedFlag = DebugFlags.enabled;
        TransactionMonitorService.demarcator = (TransactionManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { TransactionManager.class }, recorder);
        DebugFlags.enabled = true;
        try {
            calls.clear();
            interceptor.onMethodEnd(Boolean.TRUE, null, "C", "m", new Object[0], null, new Object(), 1);
        } finally {
            DebugFlags.enabled = savedFlag;
            TransactionMonitorService.demarcator = saved;
        }

        assertEquals(Collections.singletonList("removeCurrentThreadFromTransaction"), calls);
    }
}
