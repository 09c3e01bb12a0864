package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * A split rule of a method split: calls a no-argument method on one argument
 * of the intercepted call and checks its result against a value.
 */
public class MethodChecker {
    private final int argumentIndex;
    private final String methodName;
    private final String value;

    public MethodChecker(int argumentIndex, String methodName, String value) {
        this.argumentIndex = argumentIndex;
        this.methodName = methodName;
        this.value = value;
    }

    public boolean matches(Object[] args) {
        if (args == null || this.argumentIndex < 0 || this.argumentIndex >= args.length
                || args[this.argumentIndex] == null) {
            return false;
        }
        try {
            Object result = PayloadExtractor.invokeNoArg(args[this.argumentIndex], this.methodName);
            return result != null && this.value.equals(result.toString());
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MethodChecker)) {
            return false;
        }
        MethodChecker other = (MethodChecker) o;
        return this.argumentIndex == other.argumentIndex && this.methodName.equals(other.methodName)
                && this.value.equals(other.value);
    }

    @Override
    public int hashCode() {
        return (31 * this.argumentIndex + this.methodName.hashCode()) * 31 + this.value.hashCode();
    }

    @Override
    public String toString() {
        return "argument " + this.argumentIndex + "." + this.methodName + "() == " + this.value;
    }
}
