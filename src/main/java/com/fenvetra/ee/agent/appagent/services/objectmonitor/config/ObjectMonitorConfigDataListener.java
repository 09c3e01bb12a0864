package com.fenvetra.ee.agent.appagent.services.objectmonitor.config;

import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigDataListener;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorController;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.MemoryOperationHandler;
import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.rest.controller.request.AppAgentOperationInfo;
import com.fenvetra.ee.rest.controller.request.ConfigRequest2;

import java.util.HashMap;
import java.util.Map;

/**
 * Listens to the object monitor's operation configuration: hands the controller's new and cancelled operations to
 * the memory operations, reports their statuses on the next request, and starts the running content dumps over
 * when the memory configuration changed at the controller.
 */
public class ObjectMonitorConfigDataListener implements ConfigDataListener {

    private final ObjectMonitorController controller;
    private volatile long lastTimestamp = -1L;

    public ObjectMonitorConfigDataListener(ObjectMonitorController controller) {
        this.controller = controller;
    }

    public void applyTimestamps(ConfigRequest2 request) {
        request.setMemoryConfigTimestamp(lastTimestamp);
        reportStatuses(request, controller.getCacheManager().getOperationStatuses());
    }

    public void loadConfiguration(ConfigRequest2 request) {
        long timestamp = request.getMemoryConfigTimestamp();
        if (timestamp != lastTimestamp) {
            lastTimestamp = timestamp;
            controller.getMemoryMonitor().refresh();
        }
        AppAgentOperationInfo info = request.getAppAgentOperationInfo();
        if (info != null) {
            MemoryOperationHandler operations = controller.getCacheManager();
            operations.releaseObjects(info.getCancelOperationIds());
            operations.processOperations(operations.filterOperations(info.getNewOperations()));
        }
    }

    /**
     * Adds the given statuses to those that the request already carries.
     */
    public static void reportStatuses(ConfigRequest2 request, Map<Long, AppAgentOperationStatus> statuses) {
        if (statuses == null || statuses.isEmpty()) {
            return;
        }
        Map<Long, AppAgentOperationStatus> all = new HashMap<Long, AppAgentOperationStatus>();
        if (request.getOperationStatuses() != null) {
            all.putAll(request.getOperationStatuses());
        }
        all.putAll(statuses);
        request.setOperationStatuses(all);
    }
}
