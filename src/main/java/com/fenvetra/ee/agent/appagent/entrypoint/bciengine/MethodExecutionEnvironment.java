package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

import java.util.Arrays;

/**
 * The invocation of an instrumented method as an interceptor sees it: the invoked object, the class and method
 * names, the parameters and, once the method ended, its return value or the exception it threw.
 */
public class MethodExecutionEnvironment {

    private final Object invokedObject;
    private final String className;
    private final String methodName;
    private final Object[] paramValues;
    private Object returnValue;
    private Throwable thrownException;
    private Object state;

    public MethodExecutionEnvironment(Object invokedObject, String className, String methodName, Object[] paramValues) {
        this.invokedObject = invokedObject;
        this.className = className;
        this.methodName = methodName;
        this.paramValues = paramValues;
    }

    public MethodExecutionEnvironment(Object invokedObject, String className, String methodName, Object[] paramValues,
                                      Throwable thrownException, Object returnValue) {
        this(invokedObject, className, methodName, paramValues);
        this.thrownException = thrownException;
        this.returnValue = returnValue;
    }

    public Object getInvokedObject() {
        return invokedObject;
    }

    public String getClassName() {
        return className;
    }

    public String safeGetClassName() {
        if (className != null) {
            return className;
        }
        return invokedObject == null ? String.valueOf((Object) null) : invokedObject.getClass().getName();
    }

    public String getMethodName() {
        return methodName;
    }

    public Object[] getParamValues() {
        return paramValues;
    }

    public Object getReturnValue() {
        return returnValue;
    }

    public void setReturnValue(Object returnValue) {
        this.returnValue = returnValue;
    }

    public Throwable getThrownException() {
        return thrownException;
    }

    public void setThrownException(Throwable thrownException) {
        this.thrownException = thrownException;
    }

    public Object getState() {
        return state;
    }

    public void setState(Object state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return toString(invokedObject, className, methodName, paramValues, thrownException, returnValue);
    }

    public static String toString(Object invokedObject, String className, String methodName, Object[] paramValues) {
        return toString(invokedObject, className, methodName, paramValues, null, null);
    }

    public static String toString(Object invokedObject, String className, String methodName, Object[] paramValues,
                                  Throwable thrownException, Object returnValue) {
        StringBuilder sb = new StringBuilder();
        sb.append(className).append('.').append(methodName).append('(');
        if (paramValues != null) {
            for (int i = 0; i < paramValues.length; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(safeToString(paramValues[i]));
            }
        }
        sb.append(')');
        sb.append(" on ").append(invokedObject == null ? "null" : invokedObject.getClass().getName() + '@'
                + Integer.toHexString(System.identityHashCode(invokedObject)));
        if (returnValue != null) {
            sb.append(" returned ").append(safeToString(returnValue));
        }
        if (thrownException != null) {
            sb.append(" threw ").append(thrownException);
        }
        return sb.toString();
    }

    private static String safeToString(Object value) {
        if (value == null) {
            return "null";
        }
        try {
            if (value instanceof Object[]) {
                return Arrays.toString((Object[]) value);
            }
            return value.toString();
        } catch (Throwable t) {
            return value.getClass().getName();
        }
    }
}
