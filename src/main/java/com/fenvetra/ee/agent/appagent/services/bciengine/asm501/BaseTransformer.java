package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import com.fenvetra.asm501.org.objectweb.asm.ClassReader;
import com.fenvetra.asm501.org.objectweb.asm.Handle;
import com.fenvetra.asm501.org.objectweb.asm.Label;
import com.fenvetra.asm501.org.objectweb.asm.MethodVisitor;
import com.fenvetra.asm501.org.objectweb.asm.Opcodes;
import com.fenvetra.asm501.org.objectweb.asm.Type;
import com.fenvetra.asm501.org.objectweb.asm.tree.ClassNode;
import com.fenvetra.asm501.org.objectweb.asm.tree.FieldNode;
import com.fenvetra.asm501.org.objectweb.asm.tree.MethodNode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the transformers that copy the methods of an advice class into the class being transformed. A
 * copied method refers to the transformed class wherever it referred to the advice class, and takes along the
 * advice's own helper methods and fields it uses.
 */
abstract class BaseTransformer {

    /** Internal name of the class being transformed. */
    protected final String targetClassName;

    /** Internal name of the advice class whose methods are being copied. */
    protected String adviceClassName;

    /** Advice fields that copied methods use, to be added to the transformed class. */
    protected final List<FieldNode> mergedFields = new ArrayList<FieldNode>();

    protected BaseTransformer(String targetClassName) {
        this.targetClassName = targetClassName == null ? null : targetClassName.replace('.', '/');
    }

    /**
     * Reads a class (internal or dotted name) from the class files of the given loader, with code.
     */
    protected ClassNode loadClassNode(String name, ClassLoader loader) {
        String resource = name.replace('.', '/') + ".class";
        InputStream in = loader != null ? loader.getResourceAsStream(resource)
                : ClassLoader.getSystemResourceAsStream(resource);
        if (in == null) {
            throw new RuntimeException("class file not found: " + resource);
        }
        try {
            ClassNode node = new ClassNode();
            new ClassReader(ClassDescriptorLoader.readFully(in)).accept(node, ClassReader.SKIP_FRAMES);
            return node;
        } catch (IOException e) {
            throw new RuntimeException("cannot read class file " + resource, e);
        }
    }

    /**
     * The methods of the class by name followed by descriptor.
     */
    protected Map<String, MethodNode> buildMethodMap(ClassNode node) {
        Map<String, MethodNode> map = new HashMap<String, MethodNode>();
        if (node.methods != null) {
            for (Object o : node.methods) {
                MethodNode m = (MethodNode) o;
                map.put(m.name + m.desc, m);
            }
        }
        return map;
    }

    /**
     * The fields of the class by name.
     */
    protected Map<String, FieldNode> buildFieldMap(ClassNode node) {
        Map<String, FieldNode> map = new HashMap<String, FieldNode>();
        if (node.fields != null) {
            for (Object o : node.fields) {
                FieldNode f = (FieldNode) o;
                map.put(f.name, f);
            }
        }
        return map;
    }

    /**
     * The method of the list with the given name, parameter and return types, or null. The access bits are
     * not compared: a method of the same signature is the same method whatever its visibility.
     */
    protected MethodNode findMethodNode(List methods, String name, Type[] parameterTypes, int access,
                                        Type returnType) {
        if (methods == null) {
            return null;
        }
        String desc = Type.getMethodDescriptor(returnType, parameterTypes);
        for (Object o : methods) {
            MethodNode m = (MethodNode) o;
            if (m.name.equals(name) && m.desc.equals(desc)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Copies the advice method into the methods of the transformed class, together with the advice methods
     * it calls on its own class; advice fields it uses are recorded in {@link #mergedFields}.
     */
    protected void mergeMethod(List classMethods, MethodNode adviceMethod, Map methodMap, Map fieldMap) {
        String advice = adviceClassName == null ? null : adviceClassName.replace('.', '/');
        List<MethodNode> pending = new ArrayList<MethodNode>();
        pending.add(adviceMethod);
        while (!pending.isEmpty()) {
            MethodNode source = pending.remove(pending.size() - 1);
            if (findMethodNode(classMethods, source.name, Type.getArgumentTypes(source.desc), source.access,
                    Type.getReturnType(source.desc)) != null) {
                continue;
            }
            MethodNode copy = new MethodNode(source.access, source.name, source.desc, source.signature,
                    source.exceptions == null ? null : (String[]) source.exceptions.toArray(new String[0]));
            source.accept(new OwnerRewriter(copy, advice, targetClassName, methodMap, fieldMap, pending));
            @SuppressWarnings("unchecked")
            List<MethodNode> methods = classMethods;
            methods.add(copy);
        }
    }

    /**
     * Adds the advice fields used by copied methods to the class, unless it has a field of that name.
     */
    protected void addMergedFields(ClassNode node) {
        if (mergedFields.isEmpty()) {
            return;
        }
        Map<String, FieldNode> existing = buildFieldMap(node);
        for (FieldNode f : mergedFields) {
            if (!existing.containsKey(f.name)) {
                @SuppressWarnings("unchecked")
                List<FieldNode> fields = node.fields;
                fields.add(new FieldNode(f.access & ~Opcodes.ACC_FINAL, f.name, f.desc, f.signature,
                        (f.access & Opcodes.ACC_STATIC) != 0 ? f.value : null));
                existing.put(f.name, f);
            }
        }
    }

    private final class OwnerRewriter extends MethodVisitor {
        private final String from;
        private final String to;
        private final Map methodMap;
        private final Map fieldMap;
        private final List<MethodNode> pending;

        OwnerRewriter(MethodVisitor mv, String from, String to, Map methodMap, Map fieldMap,
                      List<MethodNode> pending) {
            super(Opcodes.ASM5, mv);
            this.from = from;
            this.to = to;
            this.methodMap = methodMap;
            this.fieldMap = fieldMap;
            this.pending = pending;
        }

        private String map(String owner) {
            return from != null && from.equals(owner) ? to : owner;
        }

        private String mapDesc(String desc) {
            return from == null || desc == null ? desc : desc.replace('L' + from + ';', 'L' + to + ';');
        }

        private Object mapValue(Object value) {
            if (value instanceof String) {
                return map((String) value);
            }
            if (value instanceof Type) {
                return Type.getType(mapDesc(((Type) value).getDescriptor()));
            }
            return value;
        }

        private Object[] mapFrame(int n, Object[] values) {
            if (values == null) {
                return null;
            }
            Object[] mapped = values.clone();
            for (int i = 0; i < n && i < mapped.length; i++) {
                mapped[i] = mapValue(mapped[i]);
            }
            return mapped;
        }

        @Override
        public void visitFieldInsn(int opcode, String owner, String name, String desc) {
            if (from != null && from.equals(owner) && fieldMap != null) {
                Object field = fieldMap.get(name);
                if (field instanceof FieldNode && !mergedFields.contains(field)) {
                    mergedFields.add((FieldNode) field);
                }
            }
            super.visitFieldInsn(opcode, map(owner), name, mapDesc(desc));
        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
            if (from != null && from.equals(owner) && methodMap != null) {
                Object helper = methodMap.get(name + desc);
                if (helper instanceof MethodNode && !"<init>".equals(name)) {
                    pending.add((MethodNode) helper);
                }
            }
            super.visitMethodInsn(opcode, map(owner), name, mapDesc(desc), itf);
        }

        @Override
        public void visitTypeInsn(int opcode, String type) {
            super.visitTypeInsn(opcode, map(type));
        }

        @Override
        public void visitLdcInsn(Object cst) {
            super.visitLdcInsn(cst instanceof Type ? mapValue(cst) : cst);
        }

        @Override
        public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
            super.visitInvokeDynamicInsn(name, mapDesc(desc), bsm, bsmArgs);
        }

        @Override
        public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
            super.visitFrame(type, nLocal, mapFrame(nLocal, local), nStack, mapFrame(nStack, stack));
        }

        @Override
        public void visitLocalVariable(String name, String desc, String signature, Label start, Label end,
                                       int index) {
            super.visitLocalVariable(name, mapDesc(desc), null, start, end, index);
        }
    }
}
