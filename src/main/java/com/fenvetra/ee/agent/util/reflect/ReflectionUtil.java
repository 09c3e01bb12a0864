package com.fenvetra.ee.agent.util.reflect;

public class ReflectionUtil extends ReflectionHelper {
    protected ReflectionUtil() {
    }

    public static Object invokeMethodTracked(Object target, String methodName, InvocationStatus status) {
        try {
            return invokeNoArgMethod(target, methodName);
        } catch (ReflectionException2 e) {
            status.failed(e);
            return null;
        }
    }

    public static Object invokeMethodWithArgs(Object target, String methodName, Class[] argTypes, Object[] args)
            throws ReflectionException2 {
        return invokeMethod(target, methodName, argTypes, args);
    }

    public static boolean matchesClass(String className, Object object) {
        return object != null && object.getClass().getName().equals(className);
    }

    public static boolean inheritsFrom(Class type, String superName) {
        return inheritsFromNamed(type, superName);
    }

    public static boolean hasClassAnnotation(Class type, String annotationName) {
        return hasInheritedAnnotationNamed(type, annotationName);
    }

    public static String getSimpleClassName(Class type) {
        return getSimpleName(type);
    }
}
