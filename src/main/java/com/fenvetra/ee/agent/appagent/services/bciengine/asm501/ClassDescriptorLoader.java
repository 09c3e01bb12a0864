package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import com.fenvetra.asm501.org.objectweb.asm.ClassReader;
import com.fenvetra.asm501.org.objectweb.asm.Type;
import com.fenvetra.asm501.org.objectweb.asm.tree.ClassNode;
import com.fenvetra.asm501.org.objectweb.asm.tree.MethodNode;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One way of obtaining the descriptor of a class for the descriptor cache. The cache first looks the class up
 * under {@link #getClassName()} and {@link #classLoader}, and calls {@link #load()} on a miss.
 */
public abstract class ClassDescriptorLoader {

    /** The loader the class is looked up with (null for the bootstrap loader). */
    final ClassLoader classLoader;

    /** Dotted name of the class. */
    protected final String className;

    protected ClassDescriptorLoader(String className, ClassLoader classLoader) {
        this.className = className == null ? null : className.replace('/', '.');
        this.classLoader = classLoader;
    }

    public String getClassName() {
        return className;
    }

    /**
     * The descriptor, or null when the class cannot be found.
     */
    public abstract ClassDescriptor load();

    /**
     * The descriptor of a parsed class.
     */
    static ClassDescriptor fromNode(ClassNode node, ClassLoader loader) {
        @SuppressWarnings("unchecked")
        ClassDescriptor d = new ClassDescriptor(node.name, node.superName,
                node.interfaces == null ? null : (String[]) node.interfaces.toArray(new String[0]), node.access,
                AnnotationInfo.fromNodes(node.visibleAnnotations, node.invisibleAnnotations), loader);
        Set<String> methods = new HashSet<String>();
        if (node.methods != null) {
            for (Object m : node.methods) {
                MethodNode mn = (MethodNode) m;
                methods.add(mn.name + mn.desc);
            }
        }
        d.setMethods(methods);
        return d;
    }

    /**
     * The descriptor of a class file. Class files newer than the ASM reader supports are read with a header
     * parser that yields everything but the annotations.
     */
    static ClassDescriptor fromBytes(byte[] bytes, ClassLoader loader) {
        if (bytes == null) {
            return null;
        }
        try {
            ClassNode node = new ClassNode();
            new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            return fromNode(node, loader);
        } catch (RuntimeException e) {
            try {
                return parseHeader(bytes, loader);
            } catch (IOException | RuntimeException e2) {
                return null;
            }
        }
    }

    /**
     * The descriptor of a loaded class, read through reflection.
     */
    static ClassDescriptor fromClass(Class<?> clazz) {
        if (clazz.isArray()) {
            return ArrayDescriptorLoader.describeArray(clazz.getComponentType().getName(), clazz.getClassLoader());
        }
        Class<?> superclass = clazz.getSuperclass();
        Class<?>[] ifs = clazz.getInterfaces();
        String[] interfaces = new String[ifs.length];
        for (int i = 0; i < ifs.length; i++) {
            interfaces[i] = ifs[i].getName();
        }
        List<AnnotationInfo> annotations = new ArrayList<AnnotationInfo>();
        try {
            for (Annotation a : clazz.getDeclaredAnnotations()) {
                annotations.add(AnnotationInfo.fromAnnotation(a));
            }
        } catch (Throwable ignored) {
            // annotation types missing: describe the class without them
        }
        String superName = superclass != null ? superclass.getName()
                : clazz.isInterface() ? "java.lang.Object" : null;
        ClassDescriptor d = new ClassDescriptor(clazz.getName(), superName, interfaces, clazz.getModifiers()
                | (clazz.isInterface() ? 0x0200 : 0), annotations, clazz.getClassLoader());
        Set<String> methods = new HashSet<String>();
        try {
            for (Method m : clazz.getDeclaredMethods()) {
                methods.add(m.getName() + Type.getMethodDescriptor(m));
            }
            for (Constructor<?> c : clazz.getDeclaredConstructors()) {
                methods.add("<init>" + Type.getConstructorDescriptor(c));
            }
            d.setMethods(methods);
        } catch (Throwable ignored) {
            // linkage problems: leave the methods unknown
        }
        return d;
    }

    static byte[] readFully(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Reads access flags, names, interfaces and declared methods straight from the class file structure.
     */
    static ClassDescriptor parseHeader(byte[] bytes, ClassLoader loader) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(bytes));
        if (in.readInt() != 0xCAFEBABE) {
            throw new IOException("not a class file");
        }
        in.readUnsignedShort();
        in.readUnsignedShort();
        int count = in.readUnsignedShort();
        String[] utf8 = new String[count];
        int[] classNameIndex = new int[count];
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            switch (tag) {
                case 1:
                    utf8[i] = in.readUTF();
                    break;
                case 7:
                    classNameIndex[i] = in.readUnsignedShort();
                    break;
                case 8: case 16: case 19: case 20:
                    in.readUnsignedShort();
                    break;
                case 15:
                    in.readUnsignedByte();
                    in.readUnsignedShort();
                    break;
                case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18:
                    in.readInt();
                    break;
                case 5: case 6:
                    in.readLong();
                    i++;
                    break;
                default:
                    throw new IOException("bad constant pool tag " + tag);
            }
        }
        int access = in.readUnsignedShort();
        String name = utf8[classNameIndex[in.readUnsignedShort()]];
        int superIndex = in.readUnsignedShort();
        String superName = superIndex == 0 ? null : utf8[classNameIndex[superIndex]];
        int ifCount = in.readUnsignedShort();
        String[] interfaces = new String[ifCount];
        for (int i = 0; i < ifCount; i++) {
            interfaces[i] = utf8[classNameIndex[in.readUnsignedShort()]];
        }
        int fieldCount = in.readUnsignedShort();
        for (int i = 0; i < fieldCount; i++) {
            in.readUnsignedShort();
            in.readUnsignedShort();
            in.readUnsignedShort();
            skipAttributes(in);
        }
        Set<String> methods = new HashSet<String>();
        int methodCount = in.readUnsignedShort();
        for (int i = 0; i < methodCount; i++) {
            in.readUnsignedShort();
            String methodName = utf8[in.readUnsignedShort()];
            String desc = utf8[in.readUnsignedShort()];
            methods.add(methodName + desc);
            skipAttributes(in);
        }
        ClassDescriptor d = new ClassDescriptor(name, superName, interfaces, access, null, loader);
        d.setMethods(methods);
        return d;
    }

    private static void skipAttributes(DataInputStream in) throws IOException {
        int attributes = in.readUnsignedShort();
        for (int j = 0; j < attributes; j++) {
            in.readUnsignedShort();
            int len = in.readInt();
            in.skipBytes(len);
        }
    }
}
