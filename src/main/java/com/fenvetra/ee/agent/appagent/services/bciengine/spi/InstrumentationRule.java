package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.asm501.org.objectweb.asm.Type;

import java.util.Arrays;

/**
 * A method to instrument, given by an owner name, its method name and, optionally, the parameter types it was
 * defined with. As a (class name, method name) pair it takes part in method sets; as a matcher it accepts the
 * methods of that name whose parameter types are the given ones (in order, when given); the owner name, when
 * set, must be the candidate's class or its return type. Two rules are the same when they name the same owner,
 * method and parameter types.
 */
public class InstrumentationRule extends TransactionInterceptor {

    private final String className;
    private final String methodName;
    private final String[] parameterTypes;

    public InstrumentationRule(String className, String methodName) {
        this(className, methodName, null);
    }

    public InstrumentationRule(String className, String methodName, String[] parameterTypes) {
        super(className, methodName);
        this.className = className;
        this.methodName = methodName;
        this.parameterTypes = parameterTypes;
    }

    @Override
    public boolean matches(ClassCandidate candidate) {
        if (methodName == null || !methodName.equals(candidate.getMethodName())) {
            return false;
        }
        String descriptor = candidate.getDescriptor();
        if (parameterTypes != null && descriptor != null) {
            Type[] arguments = Type.getArgumentTypes(descriptor);
            if (arguments.length != parameterTypes.length) {
                return false;
            }
            for (int i = 0; i < arguments.length; i++) {
                if (!arguments[i].getClassName().equals(parameterTypes[i])) {
                    return false;
                }
            }
        }
        if (className == null || className.isEmpty()) {
            return true;
        }
        String owner = className.replace('/', '.');
        if (owner.equals(candidate.getClassName())) {
            return true;
        }
        return descriptor != null && owner.equals(Type.getReturnType(descriptor).getClassName());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof InstrumentationRule)) {
            return super.equals(o);
        }
        InstrumentationRule other = (InstrumentationRule) o;
        return equal(className, other.className) && equal(methodName, other.methodName)
                && Arrays.equals(parameterTypes, other.parameterTypes);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        return className + '.' + methodName + (parameterTypes == null ? "" : Arrays.toString(parameterTypes));
    }
}
