package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import com.fenvetra.asm501.org.objectweb.asm.Opcodes;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassTransformResult;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * What the descriptor cache knows of a class without loading it: its dotted name, super class, interfaces,
 * access flags, annotations, the loader that defines it and, when it was read from bytes or a loaded class,
 * the methods it declares. A placeholder descriptor records that a class could not be found.
 */
public class ClassDescriptor implements ClassTransformResult {

    private final String name;
    private final String superName;
    private final String[] interfaces;
    private final int flags;
    private final Collection<AnnotationInfo> annotations;
    private final ClassLoader classLoader;
    private volatile Set<String> methods;
    private volatile boolean placeholder;

    public ClassDescriptor(String name, String superName, String[] interfaces, int flags,
                           Collection<AnnotationInfo> annotations, ClassLoader classLoader) {
        this.name = dotted(name);
        this.superName = superName == null ? null : dotted(superName);
        String[] ifs = interfaces == null ? new String[0] : new String[interfaces.length];
        for (int i = 0; i < ifs.length; i++) {
            ifs[i] = dotted(interfaces[i]);
        }
        this.interfaces = ifs;
        this.flags = flags;
        this.annotations = annotations == null ? Collections.<AnnotationInfo>emptyList() : annotations;
        this.classLoader = classLoader;
    }

    static String dotted(String name) {
        return name == null ? null : name.replace('/', '.');
    }

    public String getName() {
        return name;
    }

    public String getSuperName() {
        return superName;
    }

    public boolean isInterface() {
        return (flags & Opcodes.ACC_INTERFACE) != 0;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public boolean isPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(boolean placeholder) {
        this.placeholder = placeholder;
    }

    /**
     * Records the methods the class declares, each as name followed by descriptor.
     */
    public void setMethods(Set<String> methods) {
        this.methods = methods;
    }

    /**
     * Whether the class declares the method.
     */
    public boolean matches(String methodName, String methodDescriptor) {
        Set<String> m = methods;
        return m != null && m.contains(methodName + methodDescriptor);
    }

    /**
     * The descriptor of the super class, resolved through the descriptor cache with this class's loader, or
     * null for java.lang.Object, interfaces without a known super, or when the super class cannot be found.
     */
    public ClassTransformResult getNext() {
        return getSuperDescriptor();
    }

    public ClassDescriptor getSuperDescriptor() {
        if (superName == null || placeholder) {
            return null;
        }
        ClassDescriptorCache cache = ClassDescriptorCache.getExistingInstance();
        if (cache == null) {
            return null;
        }
        ClassDescriptor d = cache.resolveDescriptor(superName, classLoader);
        return d == null || d.isPlaceholder() ? null : d;
    }

    @Override
    public String toString() {
        return placeholder ? "ClassDescriptor[not found]" : "ClassDescriptor[" + name + " extends " + superName
                + ", loader=" + classLoader + ']';
    }
}
