package com.fenvetra.ee.agent.appagent.services.objectmonitor;

/**
 * Told when an object memory monitor stopped.
 */
public interface ObjectMonitorHost {

    void onMemoryMonitorStopped();
}
