package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.asm501.org.objectweb.asm.Type;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassNames;

import java.util.List;

/**
 * Builds the method filters that match methods by name and parameter types, as {@link MethodDescriptor}s
 * describe them.
 */
public final class MethodSignatureMatcherFactory {

    private MethodSignatureMatcherFactory() {
    }

    public static BaseMatcher forMethod(MethodDescriptor descriptor) {
        return new SignatureMatcher(descriptor.getMethodName(), descriptor.getParameters());
    }

    public static BaseMatcher forDescriptor(MethodDescriptor descriptor) {
        return forMethod(descriptor);
    }

    public static BaseMatcher forMethods(List<MethodDescriptor> descriptors) {
        BaseMatcher result = null;
        for (MethodDescriptor descriptor : descriptors) {
            BaseMatcher matcher = forMethod(descriptor);
            result = result == null ? matcher : new OrFilter(result, matcher);
        }
        if (result == null) {
            throw new IllegalArgumentException(MethodSignatureMatcherFactory.class.getSimpleName() + ": no method");
        }
        return result;
    }

    public static BaseMatcher fromDescriptors(List<MethodDescriptor> descriptors) {
        return forMethods(descriptors);
    }

    public static InstrumentationRule create(MethodDescriptor descriptor) {
        List<String> parameters = descriptor.getParameters();
        return new InstrumentationRule(descriptor.getClassName(), descriptor.getMethodName(),
                parameters == null ? null : parameters.toArray(new String[parameters.size()]));
    }

    /**
     * Matches the methods of the given name whose parameter types have the given names, in order.
     */
    static final class SignatureMatcher extends BaseMatcher {

        private final String methodName;
        private final List<String> parameterTypes;

        SignatureMatcher(String methodName, List<String> parameterTypes) {
            this.methodName = methodName;
            this.parameterTypes = parameterTypes;
        }

        @Override
        public boolean matches(ClassCandidate candidate) {
            if (!methodName.equals(candidate.getMethodName())) {
                return false;
            }
            if (parameterTypes == null) {
                return true;
            }
            Type[] types = Type.getArgumentTypes(candidate.getDescriptor());
            if (types.length != parameterTypes.size()) {
                return false;
            }
            for (int i = 0; i < types.length; i++) {
                String expected = parameterTypes.get(i);
                String actual = types[i].getClassName();
                if (!expected.equals(actual) && !expected.equals(ClassNames.simpleName(actual))) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof SignatureMatcher)) {
                return false;
            }
            SignatureMatcher other = (SignatureMatcher) o;
            return methodName.equals(other.methodName) && (parameterTypes == null ? other.parameterTypes == null
                    : parameterTypes.equals(other.parameterTypes));
        }

        @Override
        public int hashCode() {
            return 37 * methodName.hashCode() + (parameterTypes == null ? 0 : parameterTypes.hashCode());
        }

        @Override
        public String toString() {
            return methodName + (parameterTypes == null ? "" : parameterTypes.toString());
        }
    }
}
