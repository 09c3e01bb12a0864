package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

/**
 * The numeric attribute types that the runbook actions can adjust.
 */
public enum BoxedPrimitiveType {
    SHORT(Short.class),
    INTEGER(Integer.class),
    LONG(Long.class);

    public static boolean toggle;

    private final Class<?> boxedClass;

    BoxedPrimitiveType(Class<?> boxedClass) {
        this.boxedClass = boxedClass;
    }

    public Class<?> getBoxedClass() {
        return boxedClass;
    }
}
