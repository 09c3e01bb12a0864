package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;

/**
 * Base of the agent's own fast interceptors; it also holds switches that the engine's classes read and flip.
 */
public abstract class AbstractBciInterceptor extends AFastMethodInterceptor {

    public static volatile int singleShot;

    public static volatile int guard;

    public static volatile int debugFlag;

    public static volatile int controlFlag;

    /**
     * Runs {@link #onMethodBegin2}; interceptors built on this base implement that one.
     */
    @Override
    public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] paramValues,
                                int transformationId) {
        return onMethodBegin2(invokedObject, className, methodName, paramValues, transformationId);
    }

    /**
     * Runs {@link #onMethodEnd2}; interceptors built on this base implement that one.
     */
    @Override
    public void onMethodEnd(Object state, Object invokedObject, String className, String methodName,
                            Object[] paramValues, Throwable thrown, Object returnValue, int transformationId) {
        onMethodEnd2(state, invokedObject, className, methodName, paramValues, thrown, returnValue, transformationId);
    }

    /*
     * The agent's interceptors implement the begin and end of an instrumented method under one of several
     * names: onMethodBegin2/onMethodEnd2, beginTransaction/endTransaction, beforeCall/afterCall or
     * intercept/onComplete. Each default hands over to the next name, so that whichever one an interceptor
     * overrides is the one that runs; the last ones do nothing. All get the arguments of onMethodBegin and
     * onMethodEnd in the same order.
     */

    /**
     * Called when an instrumented method begins; returns the state handed to the end.
     */
    public Object onMethodBegin2(Object invokedObject, String className, String methodName, Object[] paramValues,
                                 int transformationId) {
        return beginTransaction(invokedObject, className, methodName, paramValues, transformationId);
    }

    public Object beginTransaction(Object invokedObject, String className, String methodName, Object[] paramValues,
                                   int transformationId) {
        return beforeCall(invokedObject, className, methodName, paramValues, transformationId);
    }

    public Object beforeCall(Object invokedObject, String className, String methodName, Object[] paramValues,
                             int transformationId) {
        return intercept(invokedObject, className, methodName, paramValues, transformationId);
    }

    public Object intercept(Object invokedObject, String className, String methodName, Object[] paramValues,
                            int transformationId) {
        return null;
    }

    /**
     * Called when an instrumented method returns or throws, with the state its begin returned.
     */
    public void onMethodEnd2(Object state, Object invokedObject, String className, String methodName,
                             Object[] paramValues, Throwable thrown, Object returnValue, int transformationId) {
        endTransaction(state, invokedObject, className, methodName, paramValues, thrown, returnValue,
                transformationId);
    }

    public void endTransaction(Object state, Object invokedObject, String className, String methodName,
                               Object[] paramValues, Throwable thrown, Object returnValue, int transformationId) {
        afterCall(state, invokedObject, className, methodName, paramValues, thrown, returnValue, transformationId);
    }

    public void afterCall(Object state, Object invokedObject, String className, String methodName,
                          Object[] paramValues, Throwable thrown, Object returnValue, int transformationId) {
        onComplete(state, invokedObject, className, methodName, paramValues, thrown, returnValue, transformationId);
    }

    public void onComplete(Object state, Object invokedObject, String className, String methodName,
                           Object[] paramValues, Throwable thrown, Object returnValue, int transformationId) {
    }
}
