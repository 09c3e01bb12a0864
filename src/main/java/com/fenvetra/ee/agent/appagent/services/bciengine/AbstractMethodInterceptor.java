package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

/**
 * Base of the interceptors that work on the {@link MethodExecutionEnvironment} of the intercepted call.
 */
public abstract class AbstractMethodInterceptor extends AMethodInterceptor {

    @Override
    public abstract void onMethodBegin(MethodExecutionEnvironment environment);

    @Override
    public abstract void onMethodEnd(MethodExecutionEnvironment environment);
}
