package com.fenvetra.ee.agent.appagent.services.bciengine.attributes;

import com.fenvetra.asm331.org.objectweb.asm.Attribute;
import com.fenvetra.asm331.org.objectweb.asm.ByteVector;
import com.fenvetra.asm331.org.objectweb.asm.ClassWriter;

/**
 * A recorded class-level attribute in the form the legacy (ASM 3) engine's class writer writes it.
 */
public class ClassAttribute {

    private final String name;
    private final byte[] content;

    public ClassAttribute(String name, byte[] content) {
        this.name = name;
        this.content = content;
    }

    public ClassAttribute(AttributeRecord record) {
        this(record.getName(), record.getContent());
    }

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
