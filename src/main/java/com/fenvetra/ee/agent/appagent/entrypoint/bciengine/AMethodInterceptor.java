package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * Base of every method interceptor: a named interceptor that is told when an instrumented method begins and ends.
 */
public abstract class AMethodInterceptor {

    public abstract String getName();

    public abstract String getDescription();

    public int getPriority() {
        return 0;
    }

    public abstract void onMethodBegin(MethodExecutionEnvironment environment);

    public abstract void onMethodEnd(MethodExecutionEnvironment environment);
}
