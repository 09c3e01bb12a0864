package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

/**
 * Hands an EUM value to a method of a page object, in the argument form that method takes.
 */
interface ReflectiveInvoker2 {
    void invoke(Object target, String methodName, String value);

    default void write(Object target, String methodName, String value) {
        invoke(target, methodName, value);
    }
}
