package com.fenvetra.ee.agent.appagent.services.bciengine;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class AbstractBciInterceptorTest {

    static class InterceptHooks extends AbstractBciInterceptor {
        final List<String> calls = new ArrayList<String>();

        public int getInterceptorId() {
            return 1;
        }

        public String getName() {
            return "hooks1";
        }

        public String getDescription() {
            return "hooks1";
        }

        @Override
        public Object intercept(Object invoked, String className, String methodName, Object[] params, int id) {
            calls.add("intercept " + methodName);
            return "state";
        }

        @Override
        public void onComplete(Object state, Object invoked, String className, String methodName, Object[] params,
                               Throwable thrown, Object returnValue, int id) {
            calls.add("complete " + methodName + ' ' + state + ' ' + returnValue);
        }
    }

    static class BeginTransactionHooks extends AbstractBciInterceptor {
        final List<String> calls = new ArrayList<String>();

        public int getInterceptorId() {
            return 2;
        }

        public String getName() {
            return "hooks2";
        }

        public String getDescription() {
            return "hooks2";
        }

        @Override
        public Object beginTransaction(Object invoked, String className, String methodName, Object[] params, int id) {
            calls.add("begin " + methodName);
            return null;
        }
    }

    @Test
    void whicheverHookNameAnInterceptorOverridesIsCalled() {
        InterceptHooks hooks = new InterceptHooks();
        Object state = hooks.onMethodBegin(this, "a.B", "m", new Object[0], 7);
        hooks.onMethodEnd(state, this, "a.B", "m", new Object[0], null, 42, 7);
        assertEquals("state", state);
        assertEquals(java.util.Arrays.asList("intercept m", "complete m state 42"), hooks.calls);

        BeginTransactionHooks begin = new BeginTransactionHooks();
        assertNull(begin.onMethodBegin(this, "a.B", "n", new Object[0], 7));
        begin.onMethodEnd(null, this, "a.B", "n", new Object[0], null, null, 7);
        assertEquals(java.util.Collections.singletonList("begin n"), begin.calls);
    }
}
