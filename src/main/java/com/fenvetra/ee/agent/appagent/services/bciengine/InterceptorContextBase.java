package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * Base of the contexts that trace the work of an interceptor.
 */
abstract class InterceptorContextBase {

    static volatile int counter;

    abstract void start();

    abstract Object probe();

    abstract void trace(String message);
}
