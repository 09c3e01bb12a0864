package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.asm501.org.objectweb.asm.Type;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInfo;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The class infos of the types named by their descriptors, e.g. the types of annotations.
 */
public final class ClassInfoRegistry {

    private static final ClassInfoRegistry instance = new ClassInfoRegistry();

    private final ConcurrentHashMap<String, ClassInfo> infos = new ConcurrentHashMap<String, ClassInfo>();

    public static ClassInfoRegistry getInstance() {
        return instance;
    }

    public ClassInfo lookup(String descriptor) {
        ClassInfo info = infos.get(descriptor);
        if (info == null) {
            info = new ClassInfo(Type.getType(descriptor).getClassName(), null);
            ClassInfo previous = infos.putIfAbsent(descriptor, info);
            if (previous != null) {
                info = previous;
            }
        }
        return info;
    }
}
