package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import java.io.IOException;

/**
 * Describes a class by name: its class file is looked up as a resource through the loader chain and parsed,
 * without loading the class. When no class file is found and the lookup may use loaded classes, the class
 * already loaded under that name is described instead.
 */
public class NamedClassDescriptorLoader extends ClassDescriptorLoader {

    private final ClassDescriptorCache cache;
    private final boolean useLoadedClasses;

    public NamedClassDescriptorLoader(ClassDescriptorCache cache, String className, ClassLoader loader) {
        this(cache, className, loader, false);
    }

    public NamedClassDescriptorLoader(ClassDescriptorCache cache, String className, ClassLoader loader,
                                      boolean useLoadedClasses) {
        super(className, loader);
        this.cache = cache;
        this.useLoadedClasses = useLoadedClasses;
    }

    @Override
    public ClassDescriptor load() {
        String resource = className.replace('.', '/') + ".class";
        ClassResource found = cache.findResource(resource, classLoader);
        if (found != null) {
            try {
                ClassDescriptor d = fromBytes(found.getBytes(), found.getClassLoader());
                if (d != null) {
                    return d;
                }
            } catch (IOException e) {
                if (ClassDescriptorCache.LOG.isDebugEnabled()) {
                    ClassDescriptorCache.LOG.debug("cannot read class file " + resource + ": " + e);
                }
            }
        }
        if (useLoadedClasses) {
            Class<?> clazz = ClassDescriptorCache.loadClassFrom(cache, className, classLoader);
            if (clazz != null) {
                return fromClass(clazz);
            }
        }
        return null;
    }
}
