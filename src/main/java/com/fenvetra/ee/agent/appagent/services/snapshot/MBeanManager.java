package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A set of hotspot methods by class: the methods registered one by one, or those of generic classes. It hands
 * them on to the instrumentation, as bindings of the hotspot interceptors, and to the snapshot file.
 */
class MBeanManager {

    private static final Logger logger = Logger.getLogger(MBeanManager.class);
    private static final String ANY_METHOD = "*";

    private final boolean generic;
    private final SnapshotManager2 snapshotManager;
    private final Map<String, Set<String>> methodsByClass = new TreeMap<String, Set<String>>();

    MBeanManager(boolean generic, SnapshotManager2 snapshotManager, AccessMarker marker) {
        this.generic = generic;
        this.snapshotManager = snapshotManager;
    }

    synchronized boolean contains(String className, String methodName) {
        Set<String> methods = methodsByClass.get(className);
        return methods != null && methods.contains(methodName);
    }

    synchronized boolean add(String className, String methodName) {
        Set<String> methods = methodsByClass.get(className);
        if (methods == null) {
            methods = new TreeSet<String>();
            methodsByClass.put(className, methods);
        }
        return methods.add(methodName);
    }

    synchronized boolean matches(String className, String methodName) {
        Set<String> methods = methodsByClass.get(className);
        return methods != null && (methods.contains(methodName) || methods.contains(ANY_METHOD));
    }

    synchronized void log(String prefix) {
        for (Map.Entry<String, Set<String>> entry : methodsByClass.entrySet()) {
            logger.debug(prefix + entry.getKey() + " " + entry.getValue());
        }
    }

    synchronized void accept(PojoInterceptorRegistrar registrar) {
        Class<? extends DefaultHotspotInterceptor> interceptor = generic ? FirstFastInterceptor.class : SecondFastInterceptor.class;
        for (Map.Entry<String, Set<String>> entry : methodsByClass.entrySet()) {
            Set<String> methods = entry.getValue();
            MethodMatcher matcher = new MethodMatcher(entry.getKey(), methods.toArray(new String[methods.size()]));
            registrar.addInterceptorBinding(new InterceptorBinding(matcher, interceptor));
        }
    }

    synchronized void accept(SnapshotXmlWriter writer) {
        for (Map.Entry<String, Set<String>> entry : methodsByClass.entrySet()) {
            Set<String> methods = entry.getValue();
            writer.writeClassMethods(entry.getKey(), methods.toArray(new String[methods.size()]));
        }
    }
}
