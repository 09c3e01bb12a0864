package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.asm501.org.objectweb.asm.Type;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * A method or constructor that instrumentation rules are matched against, taken either from a loaded class or
 * from the bytes of a class being transformed.
 */
public class ClassCandidate {

    private final String className;
    private final String methodName;
    private final String descriptor;
    private final int modifiers;
    private final Class<?>[] types;
    private final String[] names;
    private final AnnotationSpec[] annotationMetadata;

    public ClassCandidate(Method method) {
        this(method.getDeclaringClass(), method.getName(), Type.getMethodDescriptor(method), method.getModifiers(),
                method.getParameterTypes(), method.getDeclaredAnnotations());
    }

    public ClassCandidate(Constructor<?> constructor) {
        this(constructor.getDeclaringClass(), "<init>", Type.getConstructorDescriptor(constructor),
                constructor.getModifiers(), constructor.getParameterTypes(), constructor.getDeclaredAnnotations());
    }

    private ClassCandidate(Class<?> declaringClass, String methodName, String descriptor, int modifiers,
                           Class<?>[] types, Annotation[] annotations) {
        this.className = declaringClass.getName();
        this.methodName = methodName;
        this.descriptor = descriptor;
        this.modifiers = modifiers;
        this.types = types;
        this.names = ClassInfo.fromClass(declaringClass).getSuperTypeNames();
        this.annotationMetadata = new AnnotationSpec[annotations.length];
        for (int i = 0; i < annotations.length; i++) {
            annotationMetadata[i] = new AnnotationSpec(Type.getDescriptor(annotations[i].annotationType()), true, null);
        }
    }

    public ClassCandidate(String className, int modifiers, String methodName, String descriptor, String[] superTypeNames,
                          AnnotationSpec[] annotations) {
        this.className = className.replace('/', '.');
        this.methodName = methodName;
        this.descriptor = descriptor;
        this.modifiers = modifiers;
        this.types = null;
        this.names = superTypeNames == null ? new String[0] : superTypeNames;
        this.annotationMetadata = annotations == null ? new AnnotationSpec[0] : annotations;
    }

    public String getClassName() {
        return className;
    }

    public String getBytecodeClassName() {
        return className.replace('.', '/');
    }

    public String getName() {
        return methodName;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getDescriptor() {
        return descriptor;
    }

    public String getSignature() {
        return descriptor;
    }

    public int getModifiers() {
        return modifiers;
    }

    public Class<?>[] getTypes() {
        return types;
    }

    public String[] getNames() {
        return names;
    }

    public AnnotationSpec[] getAnnotationMetadata() {
        return annotationMetadata;
    }

    public String[] getAnnotations() {
        String[] result = new String[annotationMetadata.length];
        for (int i = 0; i < annotationMetadata.length; i++) {
            result[i] = annotationMetadata[i].getName();
        }
        return result;
    }

    @Override
    public String toString() {
        return className + '.' + methodName + descriptor;
    }
}
