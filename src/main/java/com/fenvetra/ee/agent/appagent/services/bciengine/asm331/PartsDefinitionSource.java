package com.fenvetra.ee.agent.appagent.services.bciengine.asm331;

import java.util.Collection;

/**
 * Describes a class from the parts a class visitor reports in its header (names in internal or dotted form).
 * The declared methods are not known.
 */
public class PartsDefinitionSource extends DefinitionSource {

    private final String superName;
    private final String[] interfaces;
    private final int flags;
    private final Collection<DefinitionAnnotation> annotations;

    public PartsDefinitionSource(String className, String superName, String[] interfaces, int flags,
                                 Collection<DefinitionAnnotation> annotations, ClassLoader loader) {
        super(className, loader);
        this.superName = superName;
        this.interfaces = interfaces;
        this.flags = flags;
        this.annotations = annotations;
    }

    @Override
    public ClassDefinition load() {
        return new ClassDefinition(className, superName, interfaces, flags, annotations, loader);
    }
}
