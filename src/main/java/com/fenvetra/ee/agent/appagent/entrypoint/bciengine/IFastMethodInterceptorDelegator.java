package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * Dispatches the begin and end of instrumented methods to the fast interceptors by interceptor id.
 */
public interface IFastMethodInterceptorDelegator {

    void setAgentDisabled(boolean doDisable);

    void setInterceptorsSuspended(boolean suspended);

    Object safeOnMethodBegin(int fmid, int tid, Object invokee, String className, String methodName, Object[] args);

    void safeOnMethodEnd(int fmid, int tid, Object invokee, String className, String methodName, Object[] args,
                         Object beginState, Throwable thrown, Object endState);
}
