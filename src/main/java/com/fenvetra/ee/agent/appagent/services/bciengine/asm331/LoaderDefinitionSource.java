package com.fenvetra.ee.agent.appagent.services.bciengine.asm331;

import java.io.IOException;

/**
 * Describes a class by name: its class file is looked up as a resource through the loader chain and parsed,
 * without loading the class. When no class file is found and the lookup may use loaded classes, the class
 * already loaded under that name is described instead.
 */
public class LoaderDefinitionSource extends DefinitionSource {

    private final ClassDefinitionCache cache;
    private final boolean useLoadedClasses;

    public LoaderDefinitionSource(ClassDefinitionCache cache, String className, ClassLoader loader) {
        this(cache, className, loader, false);
    }

    public LoaderDefinitionSource(ClassDefinitionCache cache, String className, ClassLoader loader,
                                      boolean useLoadedClasses) {
        super(className, loader);
        this.cache = cache;
        this.useLoadedClasses = useLoadedClasses;
    }

    @Override
    public ClassDefinition load() {
        String resource = className.replace('.', '/') + ".class";
        ClassResource found = cache.findResource(resource, loader);
        if (found != null) {
            try {
                ClassDefinition d = fromBytes(found.getBytes(), found.getClassLoader());
                if (d != null) {
                    return d;
                }
            } catch (IOException e) {
                if (ClassDefinitionCache.logger.isDebugEnabled()) {
                    ClassDefinitionCache.logger.debug("cannot read class file " + resource + ": " + e);
                }
            }
        }
        if (useLoadedClasses) {
            Class<?> clazz = ClassDefinitionCache.loadClassFrom(cache, className, loader);
            if (clazz != null) {
                return fromClass(clazz);
            }
        }
        return null;
    }
}
