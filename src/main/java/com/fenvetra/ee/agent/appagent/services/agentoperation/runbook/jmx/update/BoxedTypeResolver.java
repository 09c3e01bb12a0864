package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

/**
 * Finds the adjustable numeric type of an attribute value's class.
 */
public final class BoxedTypeResolver {

    private BoxedTypeResolver() {
    }

    /**
     * @return the type of the boxed class of this name, or null when it cannot be adjusted
     */
    public static BoxedPrimitiveType fromClassName(String className) {
        for (BoxedPrimitiveType type : BoxedPrimitiveType.values()) {
            if (type.getBoxedClass().getCanonicalName().equals(className)) {
                return type;
            }
        }
        return null;
    }
}
