package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * A loaded class waiting to be retransformed, with the request it is retransformed for.
 */
public class PendingClass {

    private final Class<?> targetClass;
    private volatile RetransformRequest request;

    public PendingClass(Class<?> targetClass, RetransformRequest request) {
        this.targetClass = targetClass;
        this.request = request;
    }

    public Class<?> getTargetClass() {
        return targetClass;
    }

    public RetransformRequest getRequest() {
        return request;
    }

    public void setRequest(RetransformRequest request) {
        this.request = request;
    }
}
