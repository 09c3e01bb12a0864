package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;

/**
 * Marks the methods during which the Akka and Scala interceptors stand aside: while one of them runs on a
 * thread, interception is disabled on that thread.
 */
public class AgentState extends AbstractBciInterceptor {

    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.nextInterceptorId();

    private static final ThreadLocal<int[]> depth = new ThreadLocal<int[]>() {
        @Override
        protected int[] initialValue() {
            return new int[1];
        }
    };

    public static boolean isInterceptionDisabled() {
        return depth.get()[0] > 0;
    }

    @Override
    public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] params,
                                int transformationId) {
        depth.get()[0]++;
        return null;
    }

    @Override
    public void onMethodEnd(Object state, Object invokedObject, String className, String methodName, Object[] params,
                            Throwable thrown, Object returnValue, int transformationId) {
        int[] count = depth.get();
        if (count[0] > 0) {
            count[0]--;
        }
    }

    @Override
    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    @Override
    public String getName() {
        return "AgentState";
    }

    @Override
    public String getDescription() {
        return "Disables Akka and Scala interception on the thread while the method runs";
    }
}
