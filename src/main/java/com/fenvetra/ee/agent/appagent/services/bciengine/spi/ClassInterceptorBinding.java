package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Binds a class matcher to the {@link ClassInterceptor} that is told about the classes it matches, either by
 * their own name or through one of their super types.
 */
public class ClassInterceptorBinding {

    private final TransactionMatcher matcher;
    private final ClassInterceptor interceptor;

    public ClassInterceptorBinding(TransactionMatcher matcher, ClassInterceptor interceptor) {
        if (matcher == null || interceptor == null) {
            throw new IllegalArgumentException(ClassInterceptorBinding.class.getSimpleName() + ": null argument");
        }
        this.matcher = matcher;
        this.interceptor = interceptor;
    }

    /**
     * Tells the interceptor about the class if the matcher matches it.
     */
    public boolean applyToClass(ClassContext context) {
        if (matcher.evaluate(context)) {
            interceptor.onClassMatch(context, this);
            return true;
        }
        return false;
    }

    /**
     * Tells the interceptor about the class if the matcher matches one of its super types.
     */
    public boolean applyToHierarchy(ClassContext context, ClassContext2 classContext2, ClassHierarchyInfo hierarchyInfo) {
        for (String superName : hierarchyInfo.getSuperTypeNames()) {
            if (matcher.evaluate(new ClassContext(context.getClassLoader(), superName.replace('.', '/')))) {
                interceptor.onHierarchyMatch(context, classContext2, hierarchyInfo, this);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ClassInterceptorBinding)) {
            return false;
        }
        ClassInterceptorBinding other = (ClassInterceptorBinding) o;
        return matcher.equals(other.matcher) && interceptor.equals(other.interceptor);
    }

    @Override
    public int hashCode() {
        return 37 * matcher.hashCode() + interceptor.hashCode();
    }

    @Override
    public String toString() {
        return matcher + " -> " + interceptor.getClass().getName();
    }
}
