package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * What the legacy engine changed in one class: the methods it instrumented, with their count.
 */
public class TransformStats extends ModifiedMethods {


    public int getMethodCount() {
        return count();
    }
}
