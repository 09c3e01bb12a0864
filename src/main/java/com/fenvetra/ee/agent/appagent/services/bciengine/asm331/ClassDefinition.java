package com.fenvetra.ee.agent.appagent.services.bciengine.asm331;

import com.fenvetra.ee.agent.appagent.services.bciengine.ClassTransformResult;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * What the descriptor cache knows of a class without loading it: its dotted name, super class, interfaces,
 * access flags, annotations, the loader that defines it and, when it was read from bytes or a loaded class,
 * the methods it declares. A missing descriptor records that a class could not be found.
 */
public class ClassDefinition implements ClassTransformResult {

    private final String name;
    private final String superName;
    private final String[] interfaces;
    private final int flags;
    private final Collection<DefinitionAnnotation> annotations;
    private final ClassLoader loader;
    private volatile Set<String> methods;
    private volatile boolean missing;

    public ClassDefinition(String name, String superName, String[] interfaces, int flags,
                           Collection<DefinitionAnnotation> annotations, ClassLoader loader) {
        this.name = dotted(name);
        this.superName = superName == null ? null : dotted(superName);
        String[] ifs = interfaces == null ? new String[0] : new String[interfaces.length];
        for (int i = 0; i < ifs.length; i++) {
            ifs[i] = dotted(interfaces[i]);
        }
        this.interfaces = ifs;
        this.flags = flags;
        this.annotations = annotations == null ? Collections.<DefinitionAnnotation>emptyList() : annotations;
        this.loader = loader;
    }

    static String dotted(String name) {
        return name == null ? null : name.replace('/', '.');
    }

    public String getClassName() {
        return name;
    }

    /**
     * A transient definition is not kept in the caches: the placeholder of a class that was not found.
     */
    public boolean isTransient() {
        return isMissing();
    }

    public ClassLoader getClassLoader() {
        return loader;
    }

    public boolean isMissing() {
        return missing;
    }

    public void setMissing(boolean missing) {
        this.missing = missing;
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
        return getSuperDefinition();
    }

    public ClassDefinition getSuperDefinition() {
        if (superName == null || missing) {
            return null;
        }
        ClassDefinitionCache cache = ClassDefinitionCache.peekInstance();
        if (cache == null) {
            return null;
        }
        ClassDefinition d = cache.findDefinition(superName, loader);
        return d == null || d.isMissing() ? null : d;
    }

    @Override
    public String toString() {
        return missing ? "ClassDefinition[not found]" : "ClassDefinition[" + name + " extends " + superName
                + ", loader=" + loader + ']';
    }
}
