package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * Dispatches the begin and end of instrumented hotspot methods to the bound hotspot interceptor.
 */
public interface IHotspotInterceptorDelegator {

    void OnHotspotBegin(int fmid, int tid, String className, String methodName);

    void OnHotspotEnd(int fmid, int tid, String className, String methodName);

    void bindInterceptor(IHotspotInterceptor interceptor);
}
