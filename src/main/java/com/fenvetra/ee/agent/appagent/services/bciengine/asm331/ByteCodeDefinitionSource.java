package com.fenvetra.ee.agent.appagent.services.bciengine.asm331;

/**
 * Describes a class from its class file bytes, as the transformer sees them when the class is defined.
 */
public class ByteCodeDefinitionSource extends DefinitionSource {

    private final byte[] bytes;

    public ByteCodeDefinitionSource(String className, byte[] bytes, ClassLoader loader) {
        super(className, loader);
        this.bytes = bytes;
    }

    @Override
    public ClassDefinition load() {
        return fromBytes(bytes, loader);
    }
}
