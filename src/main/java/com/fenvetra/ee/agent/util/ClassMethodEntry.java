package com.fenvetra.ee.agent.util;

/**
 * A class and method pair of a {@link ClassMethodRules} registrar.
 */
final class ClassMethodEntry {
    final ClassMethodRules owner;
    final String className;
    final String methodName;

    ClassMethodEntry(ClassMethodRules owner, String className, String methodName) {
        this.owner = owner;
        this.className = className;
        this.methodName = methodName;
    }
}
