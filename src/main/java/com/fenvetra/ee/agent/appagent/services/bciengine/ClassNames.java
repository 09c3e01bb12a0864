package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * Conversions between the forms of a class name.
 */
public final class ClassNames {

    private ClassNames() {
    }

    public static String qualifiedName(String name) {
        return name == null ? null : name.replace('/', '.');
    }

    public static String simpleName(String name) {
        if (name == null) {
            return null;
        }
        String qualified = qualifiedName(name);
        return qualified.substring(qualified.lastIndexOf('.') + 1);
    }
}
