package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.util.Arrays;

/**
 * A method to instrument, given by its class and method names, with the parameter types it was defined with;
 * two rules are the same when they name the same method.
 */
public class InstrumentationRule {

    private final String className;
    private final String methodName;
    private final String[] parameterTypes;

    public InstrumentationRule(String className, String methodName) {
        this(className, methodName, null);
    }

    public InstrumentationRule(String className, String methodName, String[] parameterTypes) {
        this.className = className;
        this.methodName = methodName;
        this.parameterTypes = parameterTypes;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String[] getParameterTypes() {
        return parameterTypes;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof InstrumentationRule)) {
            return false;
        }
        InstrumentationRule other = (InstrumentationRule) o;
        return className.equals(other.className) && methodName.equals(other.methodName);
    }

    @Override
    public int hashCode() {
        return 37 * className.hashCode() + methodName.hashCode();
    }

    @Override
    public String toString() {
        return className + '.' + methodName + (parameterTypes == null ? "" : Arrays.toString(parameterTypes));
    }
}
