package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

public interface IFastInterceptorClassRegistry {

    void bindFastInterceptorInstance(IFastMethodInterceptor interceptor);

    IFastMethodInterceptor getFastInterceptorInstance(int fmid);

    Class<? extends IFastMethodInterceptor> getFastClass(String className);

    boolean shouldNotDispatchFMID(int fmid);

    void setDisableCollectionCaptureInstrumentation(boolean disable);

    int getActivityProducerInProcessCorrelationInterceptorId();

    int getActivityProducerMultiExitInterceptorId();
}
