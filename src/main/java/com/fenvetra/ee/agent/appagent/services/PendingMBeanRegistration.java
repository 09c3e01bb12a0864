package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Periodically reports the objects that the object tracking service tracks, with the size of those that are
 * collections, maps or arrays.
 */
class PendingMBeanRegistration implements Runnable {

    private static final Logger LOG = Logger.getLogger(PendingMBeanRegistration.class.getName());

    private final ObjectTrackingService service;

    PendingMBeanRegistration(ObjectTrackingService service) {
        this.service = service;
    }

    public void run() {
        try {
            Map<String, Integer> sizes = new HashMap<String, Integer>();
            collect(ObjectTrackingService.getIdentityObjectNames(), sizes);
            collect(ObjectTrackingService.getPendingObjects(), sizes);
            collect(ObjectTrackingService.getFieldNames(service), sizes);
            if (!sizes.isEmpty()) {
                LOG.info("Tracked objects (" + ObjectTrackingService.getTrackedCount().get() + "): " + sizes);
            }
        } catch (RuntimeException e) {
            LOG.warn("Could not report the tracked objects", e);
        }
    }

    private static void collect(Map<?, ?> tracked, Map<String, Integer> sizes) {
        if (tracked == null) {
            return;
        }
        for (Map.Entry<?, ?> entry : tracked.entrySet()) {
            sizes.put(String.valueOf(entry.getValue()), Integer.valueOf(sizeOf(entry.getKey())));
        }
    }

    static int sizeOf(Object o) {
        if (o instanceof Collection) {
            return ((Collection<?>) o).size();
        }
        if (o instanceof Map) {
            return ((Map<?, ?>) o).size();
        }
        if (o != null && o.getClass().isArray()) {
            return Array.getLength(o);
        }
        return -1;
    }
}
