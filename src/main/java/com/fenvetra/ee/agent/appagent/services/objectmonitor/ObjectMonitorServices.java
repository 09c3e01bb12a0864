package com.fenvetra.ee.agent.appagent.services.objectmonitor;

import com.fenvetra.ee.agent.commonservices.AgentServices;

/**
 * The services that the object monitor's parts post their events to.
 */
public final class ObjectMonitorServices {

    private ObjectMonitorServices() {
    }

    public static AgentServices getEventService() {
        return ObjectMonitorService2.getEventService();
    }
}
