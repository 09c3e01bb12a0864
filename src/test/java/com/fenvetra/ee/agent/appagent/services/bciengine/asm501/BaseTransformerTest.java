package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import com.fenvetra.asm501.org.objectweb.asm.ClassReader;
import com.fenvetra.asm501.org.objectweb.asm.ClassWriter;
import com.fenvetra.asm501.org.objectweb.asm.MethodVisitor;
import com.fenvetra.asm501.org.objectweb.asm.Opcodes;
import com.fenvetra.asm501.org.objectweb.asm.Type;
import com.fenvetra.asm501.org.objectweb.asm.tree.ClassNode;
import com.fenvetra.asm501.org.objectweb.asm.tree.MethodNode;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class BaseTransformerTest {

    /** advice: int counter; int next() { return bump(); } private int bump() { counter++; return counter; } */
    private static byte[] adviceClass() {
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC, "adv/Advice", null, "java/lang/Object", null);
        cw.visitField(0, "counter", "I", null, null).visitEnd();
        MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, "next", "()I", null, null);
        mv.visitCode();
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "adv/Advice", "bump", "()I", false);
        mv.visitInsn(Opcodes.IRETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
        mv = cw.visitMethod(Opcodes.ACC_PRIVATE, "bump", "()I", null, null);
        mv.visitCode();
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitInsn(Opcodes.DUP);
        mv.visitFieldInsn(Opcodes.GETFIELD, "adv/Advice", "counter", "I");
        mv.visitInsn(Opcodes.ICONST_1);
        mv.visitInsn(Opcodes.IADD);
        mv.visitFieldInsn(Opcodes.PUTFIELD, "adv/Advice", "counter", "I");
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitFieldInsn(Opcodes.GETFIELD, "adv/Advice", "counter", "I");
        mv.visitInsn(Opcodes.IRETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
        cw.visitEnd();
        return cw.toByteArray();
    }

    private static ClassNode targetClass() {
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC, "tgt/Target", null, "java/lang/Object", null);
        MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        mv.visitCode();
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        mv.visitInsn(Opcodes.RETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
        cw.visitEnd();
        ClassNode node = new ClassNode();
        new ClassReader(cw.toByteArray()).accept(node, 0);
        return node;
    }

    @Test
    void copiesAdviceMethodWithHelpersAndFieldsIntoTarget() throws Exception {
        final byte[] advice = adviceClass();
        ClassLoader resources = new ClassLoader(null) {
            @Override
            public InputStream getResourceAsStream(String name) {
                return "adv/Advice.class".equals(name) ? new ByteArrayInputStream(advice) : null;
            }
        };
        BaseTransformer transformer = new BaseTransformer("tgt.Target") { };
        ClassNode adviceNode = transformer.loadClassNode("adv.Advice", resources);
        transformer.adviceClassName = "adv/Advice";
        Map<String, MethodNode> methods = transformer.buildMethodMap(adviceNode);
        MethodNode next = transformer.findMethodNode(adviceNode.methods, "next", new Type[0], Opcodes.ACC_PUBLIC,
                Type.INT_TYPE);
        assertNotNull(next);

        ClassNode target = targetClass();
        transformer.mergeMethod(target.methods, next, methods, transformer.buildFieldMap(adviceNode));
        transformer.addMergedFields(target);
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        target.accept(cw);
        final byte[] bytes = cw.toByteArray();

        Class<?> c = new ClassLoader(getClass().getClassLoader()) {
            Class<?> define() {
                return defineClass("tgt.Target", bytes, 0, bytes.length);
            }
        }.define();
        Object instance = c.getConstructor().newInstance();
        assertEquals(1, c.getMethod("next").invoke(instance));
        assertEquals(2, c.getMethod("next").invoke(instance));
    }
}
