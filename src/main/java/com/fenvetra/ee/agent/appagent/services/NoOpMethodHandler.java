package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

/**
 * The handler while dispatching is shut down: it ignores everything.
 */
final class NoOpMethodHandler implements MethodHandler {

    static final NoOpMethodHandler INSTANCE = new NoOpMethodHandler();

    private NoOpMethodHandler() {
    }

    public void onInvocation(boolean normal, String methodName, String source, int invocationId, Class baseCaller) {
    }

    public void onExecution(boolean normal, MethodExecutionEnvironment environment) {
    }
}
