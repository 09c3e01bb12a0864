package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * A method given by its name and parameter types, optionally with the class that declares it.
 */
public class MethodSignature extends MethodDescriptor {

    public MethodSignature(String methodName, String[] parameterTypes) {
        super(null, methodName, parameterTypes);
    }

    public MethodSignature(String className, String methodName, String[] parameterTypes) {
        super(className, methodName, parameterTypes);
    }
}
