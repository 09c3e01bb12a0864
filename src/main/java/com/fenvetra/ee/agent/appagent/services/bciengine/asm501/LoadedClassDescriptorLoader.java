package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

/**
 * Describes a loaded class: from its class file bytes when given, otherwise through reflection.
 */
public class LoadedClassDescriptorLoader extends ClassDescriptorLoader {

    private final Class<?> clazz;
    private final byte[] bytes;

    public LoadedClassDescriptorLoader(Class<?> clazz) {
        this(clazz, null);
    }

    public LoadedClassDescriptorLoader(Class<?> clazz, byte[] bytes) {
        super(clazz.getName(), clazz.getClassLoader());
        this.clazz = clazz;
        this.bytes = bytes;
    }

    @Override
    public ClassDescriptor load() {
        ClassDescriptor d = bytes != null ? fromBytes(bytes, clazz.getClassLoader()) : null;
        return d != null ? d : fromClass(clazz);
    }
}
