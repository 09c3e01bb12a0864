package com.fenvetra.ee.agent.appagent.services.objectmonitor.config;

import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigDataListener;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorController;
import com.fenvetra.ee.rest.controller.request.ConfigRequest2;

/**
 * Listens to the object monitor's operation configuration: when the memory configuration changed at the
 * controller, the running content dumps are started over.
 */
public class ObjectMonitorConfigDataListener implements ConfigDataListener {

    private final ObjectMonitorController controller;
    private volatile long lastTimestamp = -1L;

    public ObjectMonitorConfigDataListener(ObjectMonitorController controller) {
        this.controller = controller;
    }

    public void applyTimestamps(ConfigRequest2 request) {
        lastTimestamp = request.getMemoryConfigTimestamp();
    }

    public void loadConfiguration(ConfigRequest2 request) {
        long timestamp = request.getMemoryConfigTimestamp();
        if (timestamp != lastTimestamp) {
            lastTimestamp = timestamp;
            controller.getMemoryMonitor().refresh();
        }
    }
}
