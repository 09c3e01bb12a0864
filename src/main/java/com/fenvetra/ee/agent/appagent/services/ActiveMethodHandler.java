package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

/**
 * Records while the service registry is enabled and sampling; the handler once recording was activated.
 */
class ActiveMethodHandler extends RecordingMethodHandler {

    ActiveMethodHandler(AgentState2 state, ServiceRegistry registry) {
        super(state, registry);
    }

    private boolean isRecording() {
        return registry == null || (registry.isEnabled() && registry.isSamplingEnabled());
    }

    @Override
    public void onInvocation(boolean normal, String methodName, String source, int invocationId, Class baseCaller) {
        if (isRecording()) {
            super.onInvocation(normal, methodName, source, invocationId, baseCaller);
        }
    }

    @Override
    public void onExecution(boolean normal, MethodExecutionEnvironment environment) {
        if (isRecording()) {
            super.onExecution(normal, environment);
        }
    }
}
