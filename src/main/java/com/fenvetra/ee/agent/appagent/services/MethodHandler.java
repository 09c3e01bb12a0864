package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

/**
 * Handles the invocations and executions that the execution dispatcher passes on; {@code normal} is false
 * for those that follow a reported error.
 */
public interface MethodHandler {

    void onInvocation(boolean normal, String methodName, String source, int invocationId, Class baseCaller);

    void onExecution(boolean normal, MethodExecutionEnvironment environment);
}
