package com.fenvetra.ee.agent.appagent.services.bciengine.asm331;

import com.fenvetra.asm331.org.objectweb.asm.ClassReader;
import com.fenvetra.asm331.org.objectweb.asm.ClassWriter;
import com.fenvetra.asm331.org.objectweb.asm.Opcodes;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Class writer that finds the common super class of two types from the class files of the class loader of the
 * class being transformed, without loading any class.
 */
public class AttributeClassWriter extends ClassWriter {

    private static final String OBJECT = "java/lang/Object";

    private final ClassLoader loader;
    private final String className;
    private final ClassReader reader;

    public AttributeClassWriter(ClassReader reader, int flags, ClassLoader loader, String className, byte[] classBytes,
                          boolean computeMaxs) {
        super(reader, flags);
        this.loader = loader;
        this.className = className;
        this.reader = reader;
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
        return read(type).getSuperName();
    }

    private boolean isInterface(String type) throws IOException {
        return (read(type).getAccess() & Opcodes.ACC_INTERFACE) != 0;
    }

    private ClassReader read(String type) throws IOException {
        if (type.equals(className)) {
            return reader;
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
