package com.fenvetra.ee.util.reflect;

public final class ClassInfoUtil {
    private ClassInfoUtil() {
    }

    public static Class<?> toClass(Object object) {
        if (object == null) {
            return null;
        }
        return object instanceof Class ? (Class<?>) object : object.getClass();
    }

    public static String getClassName(Class<?> cls) {
        return cls == null ? "null" : cls.getName();
    }

    public static String getTypeName(Class<?> cls) {
        return cls == null ? "null" : cls.getTypeName();
    }

    public static String getSimpleName(Class<?> cls) {
        return cls == null ? "null" : cls.getSimpleName();
    }

    public static String getShortName(Class<?> cls) {
        if (cls == null) {
            return "null";
        }
        String name = cls.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(dot + 1);
    }

    public static String getDisplayName(Class<?> cls) {
        return getShortName(cls);
    }

    public static String describe(Class<?> cls) {
        return getTypeName(cls);
    }

    public static boolean isObjectArrayClass(Class<?> cls) {
        return cls != null && cls.isArray() && !cls.getComponentType().isPrimitive();
    }

    public static ClassLoader getClassLoader(Object object) {
        if (object == null) {
            return null;
        }
        Class<?> cls = toClass(object);
        ClassLoader loader = cls.getClassLoader();
        return loader != null ? loader : ClassLoader.getSystemClassLoader();
    }

    public static String getObjectDescription(Object object, String className) {
        if (object == null) {
            return className;
        }
        return (className != null ? className : object.getClass().getName()) + "@"
                + Integer.toHexString(System.identityHashCode(object));
    }

    public static Object instantiateAs(Class<?> context, Class<?> type) {
        try {
            ClassLoader loader = getClassLoader(context);
            Class<?> cls = Class.forName(type.getName(), true, loader);
            return cls.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException(type.getName(), e);
        }
    }
}
