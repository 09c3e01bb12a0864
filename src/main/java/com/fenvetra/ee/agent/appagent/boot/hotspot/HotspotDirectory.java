package com.fenvetra.ee.agent.appagent.boot.hotspot;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The methods that are to be instrumented as hotspots, by class name, with their ids and the method signatures
 * defined for them.
 */
public final class HotspotDirectory {

    private static final Map<String, Map<String, String>> hotspotMethods = new ConcurrentHashMap<String, Map<String, String>>();
    private static final Map<String, Set<String>> genericMethods = new ConcurrentHashMap<String, Set<String>>();
    private static final Set<String> mbeanMethods = ConcurrentHashMap.newKeySet();
    private static final Map<String, Map<Long, Long>> signatures = new ConcurrentHashMap<String, Map<Long, Long>>();

    private HotspotDirectory() {
    }

    private static String key(String className, String methodName) {
        return className + '.' + methodName;
    }

    public static void registerHotspotMethod(String className, String methodName, boolean mbean, String id) {
        Map<String, String> methods = hotspotMethods.get(className);
        if (methods == null) {
            methods = new ConcurrentHashMap<String, String>();
            hotspotMethods.put(className, methods);
        }
        methods.put(methodName, id == null ? "" : id);
        if (mbean) {
            mbeanMethods.add(key(className, methodName));
        }
    }

    public static void registerGenericClassHotspotMethod(String className, String methodName, boolean mbean) {
        Set<String> methods = genericMethods.get(className);
        if (methods == null) {
            methods = ConcurrentHashMap.newKeySet();
            genericMethods.put(className, methods);
        }
        methods.add(methodName);
        if (mbean) {
            mbeanMethods.add(key(className, methodName));
        }
    }

    public static void defineMethodSignature(String className, String methodName, long signatureId, long hotspotId) {
        String key = key(className, methodName);
        Map<Long, Long> defined = signatures.get(key);
        if (defined == null) {
            defined = new ConcurrentHashMap<Long, Long>();
            signatures.put(key, defined);
        }
        defined.put(signatureId, hotspotId);
    }

    public static boolean isHotspotClass(String className) {
        return hotspotMethods.containsKey(className) || genericMethods.containsKey(className);
    }

    public static boolean isHotspotMethod(String className, String methodName) {
        Map<String, String> methods = hotspotMethods.get(className);
        if (methods != null && methods.containsKey(methodName)) {
            return true;
        }
        Set<String> generic = genericMethods.get(className);
        return generic != null && generic.contains(methodName);
    }

    /**
     * The id that the directory gives the method, else the given fallback.
     */
    public static int getHotspotId(String className, String methodName, int fallback) {
        Map<String, String> methods = hotspotMethods.get(className);
        String id = methods == null ? null : methods.get(methodName);
        try {
            return id == null || id.length() == 0 ? fallback : Integer.parseInt(id);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
