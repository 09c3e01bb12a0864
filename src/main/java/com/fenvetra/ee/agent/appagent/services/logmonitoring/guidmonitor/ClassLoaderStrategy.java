package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

/**
 * Which class loader loads the configured tracker class: the thread's context class loader or that of the
 * monitored object.
 */
public enum ClassLoaderStrategy {
    CONTEXT_CLASS,
    OBJECT_CLASS;

    public static int loaderFlag;
}
