package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

/**
 * Describes a class from its class file bytes, as the transformer sees them when the class is defined.
 */
public class BytecodeDescriptorLoader extends ClassDescriptorLoader {

    private final byte[] bytes;

    public BytecodeDescriptorLoader(String className, byte[] bytes, ClassLoader loader) {
        super(className, loader);
        this.bytes = bytes;
    }

    @Override
    public ClassDescriptor load() {
        return fromBytes(bytes, classLoader);
    }
}
