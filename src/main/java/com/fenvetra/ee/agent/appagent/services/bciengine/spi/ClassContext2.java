package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * The class that is being transformed once its bytes or its loaded class object are known.
 */
public class ClassContext2 {

    private final String className;
    private final Class<?> clazz;
    private final byte[] classBytes;
    private final ClassLoader loader;
    private final boolean detailed;
    private ClassInfo classInfo;

    public ClassContext2(Class<?> clazz, ClassInfo classInfo) {
        this.clazz = clazz;
        this.className = clazz.getName();
        this.loader = clazz.getClassLoader();
        this.classBytes = null;
        this.detailed = true;
        this.classInfo = classInfo;
    }

    public ClassContext2(Class<?> clazz, boolean detailed) {
        this(clazz, detailed, null);
    }

    public ClassContext2(Class<?> clazz, boolean detailed, byte[] classBytes) {
        this.clazz = clazz;
        this.className = clazz.getName();
        this.loader = clazz.getClassLoader();
        this.classBytes = classBytes;
        this.detailed = detailed;
    }

    public ClassContext2(String className, ClassInfo classInfo, ClassLoader loader) {
        this.clazz = null;
        this.className = className == null ? null : className.replace('/', '.');
        this.loader = loader;
        this.classBytes = null;
        this.detailed = true;
        this.classInfo = classInfo;
    }

    public ClassContext2(String className, byte[] classBytes, ClassLoader loader) {
        this.clazz = null;
        this.className = className == null ? null : className.replace('/', '.');
        this.loader = loader;
        this.classBytes = classBytes;
        this.detailed = true;
    }

    public synchronized ClassInfo getClassInfo() {
        if (classInfo == null) {
            classInfo = clazz != null ? ClassInfo.fromClass(clazz) : ClassInfo.fromBytes(className, classBytes);
        }
        return classInfo;
    }

    public ClassInfo getClassDescriptor() {
        return getClassInfo();
    }

    public String getClassName() {
        return className;
    }

    public Class<?> getRetransformClass() {
        return clazz;
    }

    public Class<?> getRedefinedClass() {
        return clazz;
    }

    public String getClassPath() {
        return clazz == null ? null : clazz.getName().replace('.', '/') + ".class";
    }
}
