package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;

public class RegistrationInterceptor extends AbstractBciInterceptor {
    private static final int interceptorId = FastInterceptorClassRegistry.nextInterceptorId();

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public String getDescription() {
        return "Synchronizes the agent with the controller when the application finishes a registration";
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    @Override
    public Object onMethodBegin(Object invokedObject, String declaringClassName, String methodName, Object[] params, int enabled) {
        return null;
    }

    @Override
    public void onMethodEnd(Object invokedObject, Object beginState, String declaringClassName, String methodName,
                            Object[] params, Throwable throwable, Object endState, int enabled) {
        if (throwable == null) {
            AgentKernel.getInstance().triggerUpdate();
        }
    }
}
