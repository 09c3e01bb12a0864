package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

public interface IInterceptorClassRegistry {

    void bindClass(String interceptorName, Class<? extends AMethodInterceptor> interceptorClass);

    String getInterceptorName(Class<? extends AMethodInterceptor> interceptorClass);

    String getInterceptorDescription(Class<? extends AMethodInterceptor> interceptorClass);

    int getInterceptorPriority(Class<? extends AMethodInterceptor> interceptorClass);

    String getInterceptorClassName(String interceptorName);
}
