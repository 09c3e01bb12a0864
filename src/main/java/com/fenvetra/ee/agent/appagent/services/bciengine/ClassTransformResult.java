package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * A class in the chain of its super classes, as the class caches resolve it: the next element is the super
 * class, and a class tells whether it declares a method.
 */
public interface ClassTransformResult {

    ClassTransformResult getNext();

    boolean matches(String methodName, String methodDescriptor);
}
