package com.fenvetra.ee.util.reflect;

import java.util.List;

public final class MethodCacheKey {
    private final String methodName;
    private final List<String> parameterTypes;
    private final int hash;

    public MethodCacheKey(String methodName, List<String> parameterTypes) {
        this.methodName = methodName;
        this.parameterTypes = parameterTypes;
        this.hash = 31 * methodName.hashCode() + parameterTypes.hashCode();
    }

    public int hashCode() {
        return hash;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MethodCacheKey)) {
            return false;
        }
        MethodCacheKey other = (MethodCacheKey) o;
        return methodName.equals(other.methodName) && parameterTypes.equals(other.parameterTypes);
    }

    public String toString() {
        return methodName + parameterTypes;
    }
}
