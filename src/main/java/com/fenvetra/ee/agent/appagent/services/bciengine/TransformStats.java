package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * What the legacy engine changed in one class: the methods it instrumented, with their count.
 */
public class TransformStats extends ModifiedMethods {

    private int interceptedCalls;

    public int getMethodCount() {
        return count();
    }

    public void addMethod(String name, String descriptor) {
        add(name, descriptor);
    }
}
