package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

/**
 * Records each invocation and execution it is handed in the agent state.
 */
class RecordingMethodHandler implements MethodHandler {

    protected final AgentState2 state;
    protected final ServiceRegistry registry;

    RecordingMethodHandler(AgentState2 state, ServiceRegistry registry) {
        this.state = state;
        this.registry = registry;
    }

    public void onInvocation(boolean normal, String methodName, String source, int invocationId, Class baseCaller) {
        if (state != null) {
            state.record(source + '.' + methodName, normal);
        }
    }

    public void onExecution(boolean normal, MethodExecutionEnvironment environment) {
        if (state != null && environment != null) {
            state.record(environment.getClassName() + '.' + environment.getMethodName(), normal);
        }
    }
}
