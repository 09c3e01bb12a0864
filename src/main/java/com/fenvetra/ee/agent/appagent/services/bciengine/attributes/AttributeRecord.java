package com.fenvetra.ee.agent.appagent.services.bciengine.attributes;

import com.fenvetra.asm501.org.objectweb.asm.Attribute;
import com.fenvetra.asm501.org.objectweb.asm.ByteVector;
import com.fenvetra.asm501.org.objectweb.asm.ClassWriter;

/**
 * A class-level attribute of a class file that the JVM doesn't keep, recorded when the class was loaded so that
 * a retransformation can put it back: its name and its raw content.
 */
public class AttributeRecord {

    private final String name;
    private final byte[] content;

    public AttributeRecord(String name, byte[] content) {
        this.name = name;
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public byte[] getContent() {
        return content.clone();
    }

    /**
     * The attribute as the class writer writes it.
     */
    public Attribute toAttribute() {
        return new Attribute(name) {
            @Override
            protected ByteVector write(ClassWriter cw, byte[] code, int len, int maxStack, int maxLocals) {
                ByteVector bytes = new ByteVector(content.length);
                bytes.putByteArray(content, 0, content.length);
                return bytes;
            }
        };
    }

    @Override
    public String toString() {
        return name + '[' + content.length + ']';
    }
}
