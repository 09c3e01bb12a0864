package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;

/**
 * A class whose transformation is retried once it can be loaded, with the number of tries so far.
 */
class PendingClass2 {

    private final ClassContext classContext;
    private final byte[] classBytes;
    private int retries;

    PendingClass2(ClassContext classContext, byte[] classBytes) {
        this.classContext = classContext;
        this.classBytes = classBytes;
    }

    ClassContext getClassContext() {
        return classContext;
    }

    byte[] getClassBytes() {
        return classBytes;
    }

    /**
     * Counts one more try of the class and returns the number of tries before it.
     */
    static int retryCount(PendingClass2 pendingClass) {
        return pendingClass.retries++;
    }
}
