package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.InputStream;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds class files in one class loader, remembering the resources it does not have so that they are not
 * searched for again.
 */
public class LoaderResourceFinder {

    private static final int MAX_MISSES = 10000;

    private final java.lang.ref.WeakReference<ClassLoader> loader;
    private final Logger log;
    private final Set<String> missing = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public LoaderResourceFinder(ClassLoader loader, Logger log) {
        this.loader = new java.lang.ref.WeakReference<ClassLoader>(loader);
        this.log = log;
    }

    /**
     * The resource as the loader itself finds it, or null.
     */
    public InputStream getResourceStream(String resource) {
        ClassLoader l = loader.get();
        if (l == null || missing.contains(resource)) {
            return null;
        }
        InputStream stream = null;
        try {
            stream = l.getResourceAsStream(resource);
        } catch (Throwable t) {
            if (log != null && log.isDebugEnabled()) {
                log.debug("cannot read resource " + resource + " from " + l + ": " + t);
            }
        }
        if (stream == null && missing.size() < MAX_MISSES) {
            missing.add(resource);
        }
        return stream;
    }
}
