package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import java.util.Collection;

/**
 * Describes a class from the parts a class visitor reports in its header (names in internal or dotted form).
 * The declared methods are not known.
 */
public class PartsDescriptorLoader extends ClassDescriptorLoader {

    private final String superName;
    private final String[] interfaces;
    private final int flags;
    private final Collection<AnnotationInfo> annotations;

    public PartsDescriptorLoader(String className, String superName, String[] interfaces, int flags,
                                 Collection<AnnotationInfo> annotations, ClassLoader loader) {
        super(className, loader);
        this.superName = superName;
        this.interfaces = interfaces;
        this.flags = flags;
        this.annotations = annotations;
    }

    @Override
    public ClassDescriptor load() {
        return new ClassDescriptor(className, superName, interfaces, flags, annotations, classLoader);
    }
}
