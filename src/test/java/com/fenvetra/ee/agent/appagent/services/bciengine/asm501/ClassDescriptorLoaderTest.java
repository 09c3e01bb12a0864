package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import com.fenvetra.asm501.org.objectweb.asm.AnnotationVisitor;
import com.fenvetra.asm501.org.objectweb.asm.ClassWriter;
import com.fenvetra.asm501.org.objectweb.asm.MethodVisitor;
import com.fenvetra.asm501.org.objectweb.asm.Opcodes;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClassDescriptorLoaderTest {

    private static byte[] sampleClass() {
        ClassWriter cw = new ClassWriter(0);
        cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, "p/Sample", null, "p/Base",
                new String[] {"java/lang/Runnable"});
        AnnotationVisitor av = cw.visitAnnotation("Lp/Marker;", true);
        av.visit("value", "x");
        av.visitEnd();
        cw.visitField(Opcodes.ACC_PRIVATE, "count", "I", null, null).visitEnd();
        MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, "handle",
                "(Ljava/lang/String;)J", null, null);
        mv.visitEnd();
        cw.visitEnd();
        return cw.toByteArray();
    }

    @Test
    void describesClassFileReadWithAsm() {
        ClassDescriptor d = ClassDescriptorLoader.fromBytes(sampleClass(), null);
        assertNotNull(d);
        assertEquals("p.Sample", d.getName());
        assertEquals("p.Base", d.getSuperName());
        assertTrue(d.matches("handle", "(Ljava/lang/String;)J"));
        assertFalse(d.matches("handle", "()J"));
    }

    @Test
    void describesClassFileNewerThanAsmFromItsHeader() {
        byte[] bytes = sampleClass();
        bytes[6] = 0;
        bytes[7] = 61; // Java 17 class file version
        ClassDescriptor d = ClassDescriptorLoader.fromBytes(bytes, null);
        assertNotNull(d);
        assertEquals("p.Sample", d.getName());
        assertEquals("p.Base", d.getSuperName());
        assertTrue(d.matches("handle", "(Ljava/lang/String;)J"));
    }

    @Test
    void describesLoadedClassesAndArrays() {
        ClassDescriptor d = new LoadedClassDescriptorLoader(ArrayList.class).load();
        assertEquals("java.util.ArrayList", d.getName());
        assertEquals("java.util.AbstractList", d.getSuperName());
        assertTrue(d.matches("size", "()I"));
        assertTrue(d.matches("<init>", "(I)V"));

        ClassDescriptor array = new ArrayDescriptorLoader("java.lang.String", null).load();
        assertEquals("java.lang.String[]", array.getName());
        assertEquals("java.lang.Object", array.getSuperName());
    }

    @Test
    void describesClassFromHeaderParts() {
        ClassDescriptor d = new PartsDescriptorLoader("a/b/C", "a/b/D", new String[] {"a/b/I"},
                Opcodes.ACC_PUBLIC | Opcodes.ACC_INTERFACE, null, null).load();
        assertEquals("a.b.C", d.getName());
        assertEquals("a.b.D", d.getSuperName());
        assertTrue(d.isInterface());
    }
}
