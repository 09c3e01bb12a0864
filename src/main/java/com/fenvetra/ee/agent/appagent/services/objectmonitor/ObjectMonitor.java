package com.fenvetra.ee.agent.appagent.services.objectmonitor;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.ContentDumper;

/**
 * The object monitor service: schedules object dumps as configured.
 */
public interface ObjectMonitor extends ObjectMonitorService {

    default ContentDumper getTracker() {
        ObjectMonitorController controller = ObjectMonitorService2.getObjectMonitor();
        return controller == null ? null : controller.getTracker();
    }
}
