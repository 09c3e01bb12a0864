package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import java.lang.ref.WeakReference;

/**
 * Key of the advices matched for a class: the kind of transformer, the class name and the identity of its
 * defining loader (held weakly, so that a cached entry does not keep the loader alive).
 */
final class CacheKey {

    private final Class<?> transformerType;
    private final String className;
    private final WeakReference<ClassLoader> loader;
    private final int loaderHash;

    CacheKey(Object transformer, String className, ClassLoader loader) {
        this.transformerType = transformer == null ? null : transformer.getClass();
        this.className = className == null ? "" : className.replace('.', '/');
        this.loader = loader == null ? null : new WeakReference<ClassLoader>(loader);
        this.loaderHash = System.identityHashCode(loader);
    }

    private ClassLoader loader() {
        return loader == null ? null : loader.get();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CacheKey)) {
            return false;
        }
        CacheKey k = (CacheKey) o;
        return transformerType == k.transformerType && className.equals(k.className)
                && (loader == null) == (k.loader == null) && loader() == k.loader();
    }

    @Override
    public int hashCode() {
        return 31 * className.hashCode() + loaderHash;
    }

    @Override
    public String toString() {
        return className + '@' + loader();
    }
}
