package com.fenvetra.ee.agent.util.reflect;

import java.util.Arrays;

final class ClassArrayKey {
    final Class[] types;
    private final int hash;

    ClassArrayKey(Class[] types) {
        this.types = types.clone();
        this.hash = Arrays.hashCode(this.types);
    }

    public int hashCode() {
        return hash;
    }

    public boolean equals(Object o) {
        return o instanceof ClassArrayKey && Arrays.equals(types, ((ClassArrayKey) o).types);
    }
}
