package com.fenvetra.ee.agent.appagent.services.bciengine.asm331;

/**
 * Describes a loaded class: from its class file bytes when given, otherwise through reflection.
 */
public class ClassObjectDefinitionSource extends DefinitionSource {

    private final Class<?> clazz;
    private final byte[] bytes;

    public ClassObjectDefinitionSource(Class<?> clazz) {
        this(clazz, null);
    }

    public ClassObjectDefinitionSource(Class<?> clazz, byte[] bytes) {
        super(clazz.getName(), clazz.getClassLoader());
        this.clazz = clazz;
        this.bytes = bytes;
    }

    @Override
    public ClassDefinition load() {
        ClassDefinition d = bytes != null ? fromBytes(bytes, clazz.getClassLoader()) : null;
        return d != null ? d : fromClass(clazz);
    }
}
