package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * Conversions of class names to the paths of their class files.
 */
public final class ClassNameUtil {

    private static final ClassNameUtil instance = new ClassNameUtil();

    private ClassNameUtil() {
    }

    public static ClassNameUtil getInstance() {
        return instance;
    }

    /**
     * Returns the resource path of the class file without its extension, e.g. a/b/C for a.b.C.
     */
    public String toResourcePath(Class<?> clazz) {
        return clazz.getName().replace('.', '/');
    }
}
