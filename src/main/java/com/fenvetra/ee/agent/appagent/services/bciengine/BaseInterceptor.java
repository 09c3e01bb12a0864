package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * Base of the fast interceptors that describe themselves and choose the methods they are applied to.
 */
public abstract class BaseInterceptor extends AbstractBciInterceptor {

    public InterceptorInfo getInterceptorInfo() {
        return InterceptorFactory2.createInfo(this);
    }

    /**
     * Tells whether the interceptor is to be applied to the method; the class and method modifiers and names
     * and the method descriptor are those of the method being instrumented.
     */
    public boolean shouldIntercept(int classModifiers, int methodModifiers, long classId, long classLoaderHash,
                                   String className, String methodName, String methodDesc) {
        return true;
    }

    public boolean shouldInstrumentMethod(int modifiers, int classVersion, long classId, long superClassId,
                                          String className, String methodName, String methodDesc) {
        return shouldIntercept(0, modifiers, classId, superClassId, className, methodName, methodDesc);
    }

    /**
     * Told of a sampled call of a method the interceptor instruments; returns whether the sample was taken.
     */
    public boolean onCallMatch(int hookId, int count, long cpuTime, long wallClockTime, String className,
                               String methodName, String signature) {
        return false;
    }
}
