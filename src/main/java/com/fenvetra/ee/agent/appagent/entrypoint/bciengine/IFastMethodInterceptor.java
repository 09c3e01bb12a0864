package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

public interface IFastMethodInterceptor {

    int getInterceptorId();

    Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId);

    void onMethodEnd(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
                     Throwable thrown, Object returnValue, int transformationId);
}
