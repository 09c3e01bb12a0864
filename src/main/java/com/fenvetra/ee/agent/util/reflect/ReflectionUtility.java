package com.fenvetra.ee.agent.util.reflect;

final class ReflectionUtility {
    enum AnnotationType {
        ALL_ANNOTATIONS,
        DECLARED_ANNOTATIONS
    }

    private ReflectionUtility() {
    }
}
