package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import com.fenvetra.asm501.org.objectweb.asm.ClassReader;
import com.fenvetra.asm501.org.objectweb.asm.ClassWriter;
import com.fenvetra.asm501.org.objectweb.asm.Opcodes;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Class writer that finds the common super class of two types from the descriptor cache, else from the class files
 * of the class loader of the class being transformed, without loading any class.
 */
public class BciClassWriter extends ClassWriter {

    private static final String OBJECT = "java/lang/Object";

    private final ClassLoader loader;
    private final String className;
    private final byte[] classBytes;

    public BciClassWriter(ClassReader reader, int flags, ClassLoader loader, String className, byte[] classBytes,
                          boolean computeMaxs) {
        super(reader, flags);
        this.loader = loader;
        this.className = className.replace('.', '/');
        this.classBytes = classBytes;
    }

    @Override
    protected String getCommonSuperClass(String type1, String type2) {
        if (type1.equals(type2)) {
            return type1;
        }
        try {
            List<String> supers1 = superClasses(type1);
            List<String> supers2 = superClasses(type2);
            if (supers1.contains(type2)) {
                return type2;
            }
            if (supers2.contains(type1)) {
                return type1;
            }
            if (isInterface(type1) || isInterface(type2)) {
                return OBJECT;
            }
            for (String candidate : supers1) {
                if (supers2.contains(candidate)) {
                    return candidate;
                }
            }
        } catch (IOException e) {
            // a type whose class file can't be read is treated as a direct subclass of Object
        }
        return OBJECT;
    }

    private List<String> superClasses(String type) throws IOException {
        List<String> result = new ArrayList<String>();
        String current = superName(type);
        while (current != null) {
            result.add(current);
            current = superName(current);
        }
        return result;
    }

    private String superName(String type) throws IOException {
        if (OBJECT.equals(type)) {
            return null;
        }
        ClassDescriptor described = describe(type);
        if (described != null) {
            return described.getSuperName() == null ? null : described.getSuperName().replace('.', '/');
        }
        return read(type).getSuperName();
    }

    private boolean isInterface(String type) throws IOException {
        ClassDescriptor described = describe(type);
        if (described != null) {
            return described.isInterface();
        }
        return (read(type).getAccess() & Opcodes.ACC_INTERFACE) != 0;
    }

    /**
     * The descriptor that the descriptor cache holds for the type, or null when there is no cache or the type
     * can't be found through it.
     */
    private ClassDescriptor describe(String type) {
        ClassDescriptorCache cache = ClassDescriptorCache.getExistingInstance();
        if (cache == null || type.equals(className)) {
            return null;
        }
        ClassDescriptor described = cache.resolveDescriptor(type.replace('/', '.'), loader);
        return described == null || described.isPlaceholder() ? null : described;
    }

    private ClassReader read(String type) throws IOException {
        if (type.equals(className)) {
            return new ClassReader(classBytes);
        }
        String resource = type + ".class";
        InputStream in = loader != null ? loader.getResourceAsStream(resource) : null;
        if (in == null) {
            in = ClassLoader.getSystemResourceAsStream(resource);
        }
        if (in == null) {
            throw new IOException(resource);
        }
        try {
            return new ClassReader(in);
        } finally {
            in.close();
        }
    }
}
